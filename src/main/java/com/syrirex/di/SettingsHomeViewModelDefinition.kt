package com.syrirex.di

import com.syrirex.repo.SettingsRepo
import com.syrirex.repo.UserRepo
import com.syrirex.ui.mobile.fragments.settings.home.SettingsHomeViewModel
import org.koin.core.definition.DefinitionContext
import org.koin.core.parameter.DefinitionParameters

internal object SettingsHomeViewModelDefinition :
    Function2<DefinitionContext, DefinitionParameters, SettingsHomeViewModel> {
    /**
     * Constructs a fresh view model per call. SettingsRepo and UserRepo both resolve without
     * qualifier or parameters, so only their default bindings are used.
     */
    override fun invoke(definitionContext: DefinitionContext, parameters: DefinitionParameters): SettingsHomeViewModel =
        SettingsHomeViewModel(
            settingsRepo = definitionContext.getKoin()
                .get(SettingsRepo::class, null, definitionContext.currentScope(), null),
            userRepo = definitionContext.getKoin()
                .get(UserRepo::class, null, definitionContext.currentScope(), null)
        )
}
