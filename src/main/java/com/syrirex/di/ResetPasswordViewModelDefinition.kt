/*
 * Supplies Koin with a function that builds ResetPasswordViewModel from two dependencies resolved
 * in the calling scope.
 */
package com.syrirex.di

import com.syrirex.ui.mobile.fragments.login.resetPassword.ResetPasswordViewModel
import org.koin.core.scope.Scope
import org.koin.core.parameter.DefinitionParameters

internal object ResetPasswordViewModelDefinition :
    Function2<Scope, DefinitionParameters, ResetPasswordViewModel> {
    /**
     * Adding a constructor parameter needs another get() here plus a matching definition.
     */
    override fun invoke(definitionContext: Scope, parameters: DefinitionParameters): ResetPasswordViewModel =
        ResetPasswordViewModel(definitionContext.get(), definitionContext.get())
}
