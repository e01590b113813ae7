package com.syrirex.di

import com.syrirex.ui.mobile.fragments.login.firstLogin.LoginViewModel
import org.koin.core.definition.DefinitionContext
import org.koin.core.parameter.DefinitionParameters

internal object LoginViewModelDefinition :
    Function2<DefinitionContext, DefinitionParameters, LoginViewModel> {
    /**
     * Each get() resolves by its constructor parameter's type; a missing registration fails at
     * resolution time.
     */
    override fun invoke(definitionContext: DefinitionContext, parameters: DefinitionParameters): LoginViewModel =
        LoginViewModel(definitionContext.get(), definitionContext.get())
}
