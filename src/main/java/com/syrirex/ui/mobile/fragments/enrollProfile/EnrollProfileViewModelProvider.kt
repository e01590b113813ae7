/*
 * Supplies the enroll-profile view model on demand by asking the globally started Koin container
 * for it, bound to the given lifecycle owner, optional qualifier and optional parameters; Koin
 * must be started before invoke runs.
 */
package com.syrirex.ui.mobile.fragments.enrollProfile

import androidx.lifecycle.LifecycleOwner
import org.koin.androidx.viewmodel.ViewModelParameters
import org.koin.androidx.viewmodel.getViewModel
import org.koin.core.context.GlobalContext
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

class EnrollProfileViewModelProvider(
    private val owner: LifecycleOwner,
    private val qualifier: Qualifier?,
    private val scope: Scope,
    private val parameters: ParametersDefinition?
) : () -> EnrollProfileViewModel {
    override fun invoke() =
        GlobalContext.get().koin.getViewModel(
            ViewModelParameters(EnrollProfileViewModel::class, owner, qualifier, parameters = parameters)
        )
}
