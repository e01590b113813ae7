package com.syrirex.di

import com.syrirex.repo.UserRepo
import com.syrirex.ui.mobile.fragments.splash.SplashViewModel

import org.koin.core.definition.DefinitionContext
import org.koin.core.parameter.DefinitionParameters

object SplashViewModelFactory : Function2<DefinitionContext, DefinitionParameters, SplashViewModel> {
    /**
     * Parameters are ignored; each call builds a new SplashViewModel with UserRepo resolved
     * unqualified from the current scope.
     */
    override fun invoke(context: DefinitionContext, parameters: DefinitionParameters): SplashViewModel =
        SplashViewModel(context.koin.get(UserRepo::class, null, context.currentScope(), null))
}
