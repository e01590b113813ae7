/*
 * Builds a HomeViewModel for Koin from the UserRepo and ProfileRepo bindings in the scope.
 */
package com.syrirex.di

import com.syrirex.repo.ProfileRepo
import com.syrirex.repo.UserRepo
import com.syrirex.ui.mobile.fragments.home.HomeViewModel

import org.koin.core.scope.Scope
import org.koin.core.parameter.DefinitionParameters

object HomeViewModelFactory : Function2<Scope, DefinitionParameters, HomeViewModel> {
    /**
     * Both lookups are unqualified, and the passed definition parameters are never read.
     */
    override fun invoke(context: Scope, parameters: DefinitionParameters): HomeViewModel =
        HomeViewModel(
            context.get(UserRepo::class, null, null),
            context.get(ProfileRepo::class, null, null)
        )
}
