package com.syrirex.di

import com.syrirex.repo.ProfileRepo
import com.syrirex.ui.mobile.fragments.profile.ProfileViewModel

import org.koin.core.definition.DefinitionContext
import org.koin.core.parameter.DefinitionParameters

object ProfileViewModelFactory : Function2<DefinitionContext, DefinitionParameters, ProfileViewModel> {
    /**
     * Parameters are ignored; ProfileRepo is resolved without a qualifier from the current scope,
     * so a definition must exist there.
     */
    override fun invoke(context: DefinitionContext, parameters: DefinitionParameters): ProfileViewModel =
        ProfileViewModel(context.koin.get(ProfileRepo::class, null, context.currentScope(), null))
}
