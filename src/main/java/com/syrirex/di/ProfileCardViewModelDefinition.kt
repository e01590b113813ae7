/*
 * Gives Koin a stateless singleton function that builds ProfileCardViewModel from one dependency
 * resolved in the scope.
 */
package com.syrirex.di

import com.syrirex.ui.mobile.fragments.profiles.ProfileCardViewModel
import org.koin.core.scope.Scope
import org.koin.core.parameter.DefinitionParameters

internal object ProfileCardViewModelDefinition :
    Function2<Scope, DefinitionParameters, ProfileCardViewModel> {
    /**
     * Fails with Koin's lookup exception if that dependency has no definition.
     */
    override fun invoke(definitionContext: Scope, parameters: DefinitionParameters): ProfileCardViewModel =
        ProfileCardViewModel(definitionContext.get())
}
