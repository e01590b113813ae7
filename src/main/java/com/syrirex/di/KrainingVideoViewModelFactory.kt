/*
 * Builds a KrainingVideoModel for Koin, resolving its UserRepo from the scope.
 */
package com.syrirex.di

import com.syrirex.repo.UserRepo
import com.syrirex.ui.mobile.activities.kraningVideo.KrainingVideoModel

import org.koin.core.scope.Scope
import org.koin.core.parameter.DefinitionParameters

object KrainingVideoViewModelFactory : Function2<Scope, DefinitionParameters, KrainingVideoModel> {
    /**
     * Definition parameters are ignored, so callers cannot supply per-instance values through this
     * factory.
     */
    override fun invoke(context: Scope, parameters: DefinitionParameters): KrainingVideoModel =
        KrainingVideoModel(context.get(UserRepo::class, null, null))
}
