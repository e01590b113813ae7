/*
 * Builds a BindDeviceViewModel when Koin invokes this object as a definition function, resolving
 * its only dependency, UserRepo, from the calling scope.
 */
package com.syrirex.di

import com.syrirex.repo.UserRepo
import com.syrirex.ui.mobile.fragments.bindDevice.BindDeviceViewModel
import org.koin.core.scope.Scope
import org.koin.core.parameter.DefinitionParameters

internal object BindDeviceViewModelDefinition :
    Function2<Scope, DefinitionParameters, BindDeviceViewModel> {
    /**
     * The parameters argument is never read.
     */
    override fun invoke(definitionContext: Scope, parameters: DefinitionParameters): BindDeviceViewModel =
        BindDeviceViewModel(
            userRepo = definitionContext.get(UserRepo::class, null, null)
        )
}
