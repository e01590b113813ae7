/*
 * Builds UserInfoViewModel for Koin from three dependencies, each looked up in the given scope.
 */
package com.syrirex.di

import com.syrirex.ui.mobile.fragments.user.UserInfoViewModel
import org.koin.core.scope.Scope
import org.koin.core.parameter.DefinitionParameters

internal object UserInfoViewModelDefinition :
    Function2<Scope, DefinitionParameters, UserInfoViewModel> {
    /**
     * Each get() resolves by the type of its own constructor parameter, left to right.
     */
    override fun invoke(definitionContext: Scope, parameters: DefinitionParameters): UserInfoViewModel =
        UserInfoViewModel(definitionContext.get(), definitionContext.get(), definitionContext.get())
}
