package com.syrirex.di

import com.syrirex.ui.mobile.fragments.simpleprofiles.SimpleProfileListViewModel
import org.koin.core.definition.DefinitionContext
import org.koin.core.parameter.DefinitionParameters

internal object SimpleProfileListViewModelDefinition :
    Function2<DefinitionContext, DefinitionParameters, SimpleProfileListViewModel> {
    /**
     * Fresh view model per call; get() takes its type from the constructor parameter.
     */
    override fun invoke(definitionContext: DefinitionContext, parameters: DefinitionParameters): SimpleProfileListViewModel =
        SimpleProfileListViewModel(definitionContext.get())
}
