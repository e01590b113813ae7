/*
 * Supplies Koin with a function that builds WXEntryViewModel from a single dependency resolved in
 * the scope.
 */
package com.syrirex.di

import com.syrirex.ui.mobile.fragments.wxlogin.WXEntryViewModel
import org.koin.core.scope.Scope
import org.koin.core.parameter.DefinitionParameters

internal object WXEntryViewModelDefinition :
    Function2<Scope, DefinitionParameters, WXEntryViewModel> {
    /**
     * The parameters argument is never read.
     */
    override fun invoke(definitionContext: Scope, parameters: DefinitionParameters): WXEntryViewModel =
        WXEntryViewModel(definitionContext.get())
}
