package com.syrirex.di

import android.content.Context
import com.syrirex.repo.ProfileRepo
import com.syrirex.ui.mobile.fragments.enrollProfile.EnrollProfileViewModel
import org.koin.core.definition.DefinitionContext
import org.koin.core.parameter.DefinitionParameters

internal object EnrollProfileViewModelDefinition :
    Function2<DefinitionContext, DefinitionParameters, EnrollProfileViewModel> {
    /**
     * Context is taken from the Koin graph, not from a caller, so an unqualified Context
     * definition must exist; the caller's DefinitionParameters are never read.
     */
    override fun invoke(definitionContext: DefinitionContext, parameters: DefinitionParameters): EnrollProfileViewModel =
        EnrollProfileViewModel(
            context = definitionContext.getKoin()
                .get(Context::class, null, definitionContext.currentScope(), null),
            profileRepo = definitionContext.getKoin()
                .get(ProfileRepo::class, null, definitionContext.currentScope(), null)
        )
}
