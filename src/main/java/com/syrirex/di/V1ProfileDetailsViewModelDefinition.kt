package com.syrirex.di

import com.syrirex.repo.ProfileRepo
import com.syrirex.ui.mobile.fragments.report.report.V1ProfileDetailsViewModel
import org.koin.core.definition.DefinitionContext
import org.koin.core.parameter.DefinitionParameters

internal object V1ProfileDetailsViewModelDefinition :
    Function2<DefinitionContext, DefinitionParameters, V1ProfileDetailsViewModel> {
    /**
     * Definition lambda for V1ProfileDetailsViewModel; each call constructs a new instance around
     * the ProfileRepo resolved unqualified from the current scope.
     */
    override fun invoke(
        definitionContext: DefinitionContext,
        parameters: DefinitionParameters
    ): V1ProfileDetailsViewModel =
        V1ProfileDetailsViewModel(
            profileRepo = definitionContext.getKoin()
                .get(ProfileRepo::class, null, definitionContext.currentScope(), null)
        )
}
