/*
 * Builds the pad PushMsgViewModel for Koin from the scope's UserRepo.
 */
package com.syrirex.di

import com.syrirex.repo.UserRepo
import com.syrirex.ui.pad.PushMsgViewModel

import org.koin.core.scope.Scope
import org.koin.core.parameter.DefinitionParameters

object PushMsgViewModelFactory : Function2<Scope, DefinitionParameters, PushMsgViewModel> {
    /**
     * Definition parameters are not read, and only the unqualified UserRepo is resolved.
     */
    override fun invoke(context: Scope, parameters: DefinitionParameters): PushMsgViewModel =
        PushMsgViewModel(context.get(UserRepo::class, null, null))
}
