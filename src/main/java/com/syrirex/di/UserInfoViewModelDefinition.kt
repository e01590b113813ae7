package com.syrirex.di

import com.syrirex.ui.mobile.fragments.user.UserInfoViewModel
import org.koin.core.definition.DefinitionContext
import org.koin.core.parameter.DefinitionParameters

/**
 * Three dependencies, each resolved by its constructor parameter's type; parameters passed at
 * injection are ignored.
 */
internal object UserInfoViewModelDefinition :
    Function2<DefinitionContext, DefinitionParameters, UserInfoViewModel> {
    override fun invoke(definitionContext: DefinitionContext, parameters: DefinitionParameters): UserInfoViewModel =
        UserInfoViewModel(definitionContext.get(), definitionContext.get(), definitionContext.get())
}
