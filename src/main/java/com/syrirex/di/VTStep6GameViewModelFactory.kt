/*
 * Builds a VTStep6GameViewModel for Koin from the scope's UserRepo and ProfileRepo.
 */
package com.syrirex.di

import com.syrirex.repo.ProfileRepo
import com.syrirex.repo.UserRepo
import com.syrirex.ui.mobile.fragments.vt.vtGame.VTStep6GameViewModel

import org.koin.core.scope.Scope
import org.koin.core.parameter.DefinitionParameters

object VTStep6GameViewModelFactory : Function2<Scope, DefinitionParameters, VTStep6GameViewModel> {
    /**
     * UserRepo comes first here, unlike VTStepsViewModelFactory, which passes ProfileRepo first,
     * so the order must follow each constructor; definition parameters are ignored.
     */
    override fun invoke(context: Scope, parameters: DefinitionParameters): VTStep6GameViewModel =
        VTStep6GameViewModel(
            context.get(UserRepo::class, null, null),
            context.get(ProfileRepo::class, null, null)
        )
}
