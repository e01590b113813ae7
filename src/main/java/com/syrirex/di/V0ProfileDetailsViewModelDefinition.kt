/*
 * Builds a V0ProfileDetailsViewModel for Koin from the unqualified ProfileRepo in the calling
 * scope. The definition parameters are not used.
 */
package com.syrirex.di

import com.syrirex.repo.ProfileRepo
import com.syrirex.ui.mobile.fragments.report.report.V0ProfileDetailsViewModel
import org.koin.core.scope.Scope
import org.koin.core.parameter.DefinitionParameters

internal object V0ProfileDetailsViewModelDefinition :
    Function2<Scope, DefinitionParameters, V0ProfileDetailsViewModel> {
    override fun invoke(
        definitionContext: Scope,
        parameters: DefinitionParameters
    ): V0ProfileDetailsViewModel =
        V0ProfileDetailsViewModel(
            definitionContext.get(ProfileRepo::class, null, null)
        )
}
