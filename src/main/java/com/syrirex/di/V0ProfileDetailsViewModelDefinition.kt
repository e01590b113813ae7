package com.syrirex.di

import com.syrirex.repo.ProfileRepo
import com.syrirex.ui.mobile.fragments.report.report.V0ProfileDetailsViewModel
import org.koin.core.definition.DefinitionContext
import org.koin.core.parameter.DefinitionParameters

internal object V0ProfileDetailsViewModelDefinition :
    Function2<DefinitionContext, DefinitionParameters, V0ProfileDetailsViewModel> {
    /**
     * ProfileRepo is passed positionally, so it must remain the first constructor argument; the
     * lookup uses no qualifier or parameters.
     */
    override fun invoke(
        definitionContext: DefinitionContext,
        parameters: DefinitionParameters
    ): V0ProfileDetailsViewModel =
        V0ProfileDetailsViewModel(
            definitionContext.getKoin().get(ProfileRepo::class, null, definitionContext.currentScope(), null)
        )
}
