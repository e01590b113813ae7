package com.syrirex.di

import com.syrirex.ui.mobile.fragments.shareQR.ShareQRViewModel
import org.koin.core.definition.DefinitionContext
import org.koin.core.parameter.DefinitionParameters

internal object ShareQRViewModelDefinition :
    Function2<DefinitionContext, DefinitionParameters, ShareQRViewModel> {
    /**
     * The constructor parameter's type decides what get() fetches; parameters are never read.
     */
    override fun invoke(definitionContext: DefinitionContext, parameters: DefinitionParameters): ShareQRViewModel =
        ShareQRViewModel(definitionContext.get())
}
