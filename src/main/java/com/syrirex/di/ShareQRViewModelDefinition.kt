/*
 * Builds ShareQRViewModel for Koin from one dependency resolved through the given scope.
 */
package com.syrirex.di

import com.syrirex.ui.mobile.fragments.shareQR.ShareQRViewModel
import org.koin.core.scope.Scope
import org.koin.core.parameter.DefinitionParameters

internal object ShareQRViewModelDefinition :
    Function2<Scope, DefinitionParameters, ShareQRViewModel> {
    /**
     * The definition parameters argument is ignored.
     */
    override fun invoke(definitionContext: Scope, parameters: DefinitionParameters): ShareQRViewModel =
        ShareQRViewModel(definitionContext.get())
}
