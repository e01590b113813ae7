package com.syrirex.di

import com.syrirex.ui.pad.fragments.fileview.ChartViewPadModel
import org.koin.core.definition.DefinitionContext
import org.koin.core.parameter.DefinitionParameters

internal object ChartViewPadModelDefinition :
    Function2<DefinitionContext, DefinitionParameters, ChartViewPadModel> {
    /**
     * Runs on each resolution; the container supplies the argument, never the injection
     * parameters.
     */
    override fun invoke(definitionContext: DefinitionContext, parameters: DefinitionParameters): ChartViewPadModel =
        ChartViewPadModel(definitionContext.get())
}
