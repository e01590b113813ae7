package com.syrirex.di

import com.syrirex.ui.mobile.fragments.settings.about.AboutViewModel
import org.koin.core.definition.DefinitionContext
import org.koin.core.parameter.DefinitionParameters

internal object AboutViewModelDefinition :
    Function2<DefinitionContext, DefinitionParameters, AboutViewModel> {
    /**
     * Ignores parameters; resolution fails if the constructor's dependency type has no registered
     * definition.
     */
    override fun invoke(definitionContext: DefinitionContext, parameters: DefinitionParameters): AboutViewModel =
        AboutViewModel(definitionContext.get())
}
