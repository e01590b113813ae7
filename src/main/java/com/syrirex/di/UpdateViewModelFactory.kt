package com.syrirex.di

import com.syrirex.repo.UserRepo
import com.syrirex.ui.pad.update.UpdateViewModel

import org.koin.core.definition.DefinitionContext
import org.koin.core.parameter.DefinitionParameters

object UpdateViewModelFactory : Function2<DefinitionContext, DefinitionParameters, UpdateViewModel> {
    /**
     * Parameters are ignored; each call builds a new UpdateViewModel around the UserRepo resolved
     * from the current scope.
     */
    override fun invoke(context: DefinitionContext, parameters: DefinitionParameters): UpdateViewModel =
        UpdateViewModel(context.koin.get(UserRepo::class, null, context.currentScope(), null))
}
