/*
 * Supplies Koin with a factory function that creates ChartViewPadModel from one dependency looked
 * up in the calling scope.
 */
package com.syrirex.di

import com.syrirex.ui.pad.fragments.fileview.ChartViewPadModel
import org.koin.core.scope.Scope
import org.koin.core.parameter.DefinitionParameters

internal object ChartViewPadModelDefinition :
    Function2<Scope, DefinitionParameters, ChartViewPadModel> {
    /**
     * Values passed in by the caller go unused.
     */
    override fun invoke(definitionContext: Scope, parameters: DefinitionParameters): ChartViewPadModel =
        ChartViewPadModel(definitionContext.get())
}
