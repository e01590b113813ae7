package com.syrirex.di

import com.syrirex.ui.mobile.fragments.login.resetPassword.ResetPasswordViewModel
import org.koin.core.definition.DefinitionContext
import org.koin.core.parameter.DefinitionParameters

internal object ResetPasswordViewModelDefinition :
    Function2<DefinitionContext, DefinitionParameters, ResetPasswordViewModel> {
    /**
     * Both get() calls resolve by inferred type, so swapping differently typed constructor
     * parameters needs no change here.
     */
    override fun invoke(definitionContext: DefinitionContext, parameters: DefinitionParameters): ResetPasswordViewModel =
        ResetPasswordViewModel(definitionContext.get(), definitionContext.get())
}
