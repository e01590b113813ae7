/*
 * Resolves the VTStepsViewModel from global Koin, bound to whatever lifecycle owner is passed in;
 * screens passing the same owner get one shared instance.
 */
package com.syrirex.ui.mobile.fragments.vt.vtGame

import androidx.lifecycle.LifecycleOwner
import com.syrirex.ui.mobile.fragments.vt.vtSteps.VTStepsViewModel
import org.koin.androidx.viewmodel.ViewModelParameters
import org.koin.core.context.GlobalContext
import org.koin.androidx.viewmodel.getViewModel
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

class VTStep6GameFragmentStepsViewModelProvider(
    private val owner: LifecycleOwner,
    private val qualifier: Qualifier?,
    private val scope: Scope,
    private val parameters: ParametersDefinition?
) : Function0<VTStepsViewModel> {
    override fun invoke(): VTStepsViewModel {
        // The parameters are only used when the view model is first created for this owner; later
        // calls return the stored instance.
        return GlobalContext.get().koin.getViewModel(ViewModelParameters(VTStepsViewModel::class, owner, qualifier, parameters = parameters))
    }
}
