/*
 * Builds the pad UpdateViewModel for Koin using the scope's UserRepo.
 */
package com.syrirex.di

import com.syrirex.repo.UserRepo
import com.syrirex.ui.pad.update.UpdateViewModel

import org.koin.core.scope.Scope
import org.koin.core.parameter.DefinitionParameters

object UpdateViewModelFactory : Function2<Scope, DefinitionParameters, UpdateViewModel> {
    /**
     * Ignores definition parameters and resolves the unqualified UserRepo binding.
     */
    override fun invoke(context: Scope, parameters: DefinitionParameters): UpdateViewModel =
        UpdateViewModel(context.get(UserRepo::class, null, null))
}
