/*
 * Builds the game's VTStep6GameViewModel from the global Koin context, bound to the supplied
 * lifecycle owner so repeated calls for one owner return the same instance.
 */
package com.syrirex.ui.mobile.fragments.vt.vtGame

import androidx.lifecycle.LifecycleOwner
import org.koin.androidx.viewmodel.ViewModelParameters
import org.koin.core.context.GlobalContext
import org.koin.androidx.viewmodel.getViewModel
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

class VTStep6GameFragmentGameViewModelProvider(
    private val owner: LifecycleOwner,
    private val qualifier: Qualifier?,
    private val scope: Scope,
    private val parameters: ParametersDefinition?
) : Function0<VTStep6GameViewModel> {
    override fun invoke(): VTStep6GameViewModel {
        // GlobalContext.get() throws if Koin has not been started, so this must only be invoked
        // after startup.
        return GlobalContext.get().koin.getViewModel(ViewModelParameters(VTStep6GameViewModel::class, owner, qualifier, parameters = parameters))
    }
}
