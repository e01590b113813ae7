package com.syrirex.di

import com.syrirex.repo.ProfileRepo
import com.syrirex.repo.UserRepo
import com.syrirex.ui.mobile.fragments.home.HomeViewModel

import org.koin.core.definition.DefinitionContext
import org.koin.core.parameter.DefinitionParameters

object HomeViewModelFactory : Function2<DefinitionContext, DefinitionParameters, HomeViewModel> {
    /**
     * Arguments are positional, UserRepo then ProfileRepo, matching HomeViewModel's constructor;
     * both resolve unqualified from the current scope.
     */
    override fun invoke(context: DefinitionContext, parameters: DefinitionParameters): HomeViewModel =
        HomeViewModel(
            context.koin.get(UserRepo::class, null, context.currentScope(), null),
            context.koin.get(ProfileRepo::class, null, context.currentScope(), null)
        )
}
