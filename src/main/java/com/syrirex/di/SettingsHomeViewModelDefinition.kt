/*
 * Koin definition function for SettingsHomeViewModel that resolves a SettingsRepo and then a
 * UserRepo from the given scope and passes them to the constructor by name.
 */
package com.syrirex.di

import com.syrirex.repo.SettingsRepo
import com.syrirex.repo.UserRepo
import com.syrirex.ui.mobile.fragments.settings.home.SettingsHomeViewModel
import org.koin.core.scope.Scope
import org.koin.core.parameter.DefinitionParameters

internal object SettingsHomeViewModelDefinition :
    Function2<Scope, DefinitionParameters, SettingsHomeViewModel> {
    /**
     * The definition parameters are ignored.
     */
    override fun invoke(definitionContext: Scope, parameters: DefinitionParameters): SettingsHomeViewModel =
        SettingsHomeViewModel(
            settingsRepo = definitionContext.get(SettingsRepo::class, null, null),
            userRepo = definitionContext.get(UserRepo::class, null, null)
        )
}
