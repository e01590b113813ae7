package com.syrirex.di

import com.syrirex.repo.UserRepo
import com.syrirex.ui.mobile.activities.kraningVideo.KrainingVideoModel

import org.koin.core.definition.DefinitionContext
import org.koin.core.parameter.DefinitionParameters

/**
 * Builds a new KrainingVideoModel per call; parameters are ignored and UserRepo is resolved
 * unqualified from the current scope.
 */
object KrainingVideoViewModelFactory : Function2<DefinitionContext, DefinitionParameters, KrainingVideoModel> {
    override fun invoke(context: DefinitionContext, parameters: DefinitionParameters): KrainingVideoModel =
        KrainingVideoModel(context.koin.get(UserRepo::class, null, context.currentScope(), null))
}
