package com.syrirex.di

import com.syrirex.repo.UserRepo
import com.syrirex.ui.pad.PushMsgViewModel

import org.koin.core.definition.DefinitionContext
import org.koin.core.parameter.DefinitionParameters

object PushMsgViewModelFactory : Function2<DefinitionContext, DefinitionParameters, PushMsgViewModel> {
    /**
     * A new PushMsgViewModel per call; parameters are unused and UserRepo is resolved unqualified
     * from the current scope.
     */
    override fun invoke(context: DefinitionContext, parameters: DefinitionParameters): PushMsgViewModel =
        PushMsgViewModel(context.koin.get(UserRepo::class, null, context.currentScope(), null))
}
