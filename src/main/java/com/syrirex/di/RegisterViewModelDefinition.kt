/*
 * Creates RegisterViewModel for Koin, pulling both constructor arguments from the scope it is
 * invoked with.
 */
package com.syrirex.di

import com.syrirex.ui.mobile.fragments.login.register.RegisterViewModel
import org.koin.core.scope.Scope
import org.koin.core.parameter.DefinitionParameters

internal object RegisterViewModelDefinition :
    Function2<Scope, DefinitionParameters, RegisterViewModel> {
    /**
     * The two lookups are resolved separately, one per parameter type, in constructor order.
     */
    override fun invoke(definitionContext: Scope, parameters: DefinitionParameters): RegisterViewModel =
        RegisterViewModel(definitionContext.get(), definitionContext.get())
}
