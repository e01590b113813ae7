package com.syrirex.di

import com.syrirex.repo.ProfileRepo
import com.syrirex.repo.UserRepo
import com.syrirex.ui.mobile.fragments.vt.vtSteps.VTStepsViewModel

import org.koin.core.definition.DefinitionContext
import org.koin.core.parameter.DefinitionParameters

object VTStepsViewModelFactory : Function2<DefinitionContext, DefinitionParameters, VTStepsViewModel> {
    /**
     * The order here is ProfileRepo then UserRepo, the reverse of HomeViewModelFactory; keep it
     * matching VTStepsViewModel's constructor.
     */
    override fun invoke(context: DefinitionContext, parameters: DefinitionParameters): VTStepsViewModel =
        VTStepsViewModel(
            context.koin.get(ProfileRepo::class, null, context.currentScope(), null),
            context.koin.get(UserRepo::class, null, context.currentScope(), null)
        )
}
