/*
 * Creates SimpleProfileListViewModel for Koin, resolving its single constructor dependency from
 * the scope passed in.
 */
package com.syrirex.di

import com.syrirex.ui.mobile.fragments.simpleprofiles.SimpleProfileListViewModel
import org.koin.core.scope.Scope
import org.koin.core.parameter.DefinitionParameters

internal object SimpleProfileListViewModelDefinition :
    Function2<Scope, DefinitionParameters, SimpleProfileListViewModel> {
    /**
     * Every invocation yields a new instance, and whether it is reused depends on how Koin
     * registers it.
     */
    override fun invoke(definitionContext: Scope, parameters: DefinitionParameters): SimpleProfileListViewModel =
        SimpleProfileListViewModel(definitionContext.get())
}
