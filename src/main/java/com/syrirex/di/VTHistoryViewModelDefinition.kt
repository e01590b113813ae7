/*
 * Creates VTHistoryViewModel for Koin from one dependency resolved in the calling scope.
 */
package com.syrirex.di

import com.syrirex.ui.mobile.fragments.vtHistory.VTHistoryViewModel
import org.koin.core.scope.Scope
import org.koin.core.parameter.DefinitionParameters

internal object VTHistoryViewModelDefinition :
    Function2<Scope, DefinitionParameters, VTHistoryViewModel> {
    /**
     * Definition parameters are unused here.
     */
    override fun invoke(definitionContext: Scope, parameters: DefinitionParameters): VTHistoryViewModel =
        VTHistoryViewModel(definitionContext.get())
}
