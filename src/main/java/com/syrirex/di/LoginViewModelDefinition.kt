/*
 * Creates LoginViewModel for Koin by resolving both constructor arguments from the given scope.
 */
package com.syrirex.di

import com.syrirex.ui.mobile.fragments.login.firstLogin.LoginViewModel
import org.koin.core.scope.Scope
import org.koin.core.parameter.DefinitionParameters

internal object LoginViewModelDefinition :
    Function2<Scope, DefinitionParameters, LoginViewModel> {
    /**
     * Each get() infers its type from the matching constructor parameter.
     */
    override fun invoke(definitionContext: Scope, parameters: DefinitionParameters): LoginViewModel =
        LoginViewModel(definitionContext.get(), definitionContext.get())
}
