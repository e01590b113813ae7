/*
 * Builds an AboutViewModel for Koin, taking its single constructor dependency from the scope that
 * resolves it.
 */
package com.syrirex.di

import com.syrirex.ui.mobile.fragments.settings.about.AboutViewModel
import org.koin.core.scope.Scope
import org.koin.core.parameter.DefinitionParameters

internal object AboutViewModelDefinition :
    Function2<Scope, DefinitionParameters, AboutViewModel> {
    /**
     * The parameters argument is ignored.
     */
    override fun invoke(definitionContext: Scope, parameters: DefinitionParameters): AboutViewModel =
        AboutViewModel(definitionContext.get())
}
