/*
 * Builds a ProfileViewModel for Koin with the ProfileRepo bound in the scope.
 */
package com.syrirex.di

import com.syrirex.repo.ProfileRepo
import com.syrirex.ui.mobile.fragments.profile.ProfileViewModel

import org.koin.core.scope.Scope
import org.koin.core.parameter.DefinitionParameters

object ProfileViewModelFactory : Function2<Scope, DefinitionParameters, ProfileViewModel> {
    /**
     * Uses the unqualified ProfileRepo binding and ignores the definition parameters.
     */
    override fun invoke(context: Scope, parameters: DefinitionParameters): ProfileViewModel =
        ProfileViewModel(context.get(ProfileRepo::class, null, null))
}
