package com.syrirex.di

import com.syrirex.ui.mobile.fragments.vtHistory.VTHistoryViewModel
import org.koin.core.definition.DefinitionContext
import org.koin.core.parameter.DefinitionParameters

/**
 * Stateless singleton; every invoke builds a fresh view model from one type-inferred dependency.
 */
internal object VTHistoryViewModelDefinition :
    Function2<DefinitionContext, DefinitionParameters, VTHistoryViewModel> {
    override fun invoke(definitionContext: DefinitionContext, parameters: DefinitionParameters): VTHistoryViewModel =
        VTHistoryViewModel(definitionContext.get())
}
