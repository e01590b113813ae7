/*
 * Builds a VTStepsViewModel for Koin from the ProfileRepo and UserRepo bindings in the scope.
 */
package com.syrirex.di

import com.syrirex.repo.ProfileRepo
import com.syrirex.repo.UserRepo
import com.syrirex.ui.mobile.fragments.vt.vtSteps.VTStepsViewModel

import org.koin.core.scope.Scope
import org.koin.core.parameter.DefinitionParameters

object VTStepsViewModelFactory : Function2<Scope, DefinitionParameters, VTStepsViewModel> {
    /**
     * ProfileRepo is passed first to match this constructor; both lookups are unqualified and the
     * definition parameters go unused.
     */
    override fun invoke(context: Scope, parameters: DefinitionParameters): VTStepsViewModel =
        VTStepsViewModel(
            context.get(ProfileRepo::class, null, null),
            context.get(UserRepo::class, null, null)
        )
}
