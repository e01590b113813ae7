package com.syrirex.di

import com.syrirex.ui.mobile.fragments.wxlogin.WXEntryViewModel
import org.koin.core.definition.DefinitionContext
import org.koin.core.parameter.DefinitionParameters

internal object WXEntryViewModelDefinition :
    Function2<DefinitionContext, DefinitionParameters, WXEntryViewModel> {
    /**
     * Injection parameters are ignored; the single dependency must already be registered in the
     * container.
     */
    override fun invoke(definitionContext: DefinitionContext, parameters: DefinitionParameters): WXEntryViewModel =
        WXEntryViewModel(definitionContext.get())
}
