/*
 * Builds ProfileCardViewPadModel for Koin, resolving its one constructor dependency through the
 * supplied scope.
 */
package com.syrirex.di

import com.syrirex.ui.pad.fragments.file.ProfileCardViewPadModel
import org.koin.core.scope.Scope
import org.koin.core.parameter.DefinitionParameters

internal object ProfileCardViewPadModelDefinition :
    Function2<Scope, DefinitionParameters, ProfileCardViewPadModel> {
    /**
     * Definition parameters are never read, so callers cannot pass values in.
     */
    override fun invoke(definitionContext: Scope, parameters: DefinitionParameters): ProfileCardViewPadModel =
        ProfileCardViewPadModel(definitionContext.get())
}
