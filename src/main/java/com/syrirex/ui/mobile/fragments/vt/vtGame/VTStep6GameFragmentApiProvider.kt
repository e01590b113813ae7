/*
 * Supplies an Api instance on demand by resolving it from the Koin container reachable through the
 * given component callbacks, passing along the optional qualifier and parameters.
 */
package com.syrirex.ui.mobile.fragments.vt.vtGame

import android.content.ComponentCallbacks
import com.lorretec.api.api.Api
import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

class VTStep6GameFragmentApiProvider(
    private val callbacks: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val scope: Scope,
    private val parameters: ParametersDefinition?
) : Function0<Api> {
    override fun invoke(): Api {
        // Lookup happens at call time, so the Api definition must already be registered when this
        // runs.
        return callbacks.getKoin().get(Api::class, qualifier, parameters)
    }
}
