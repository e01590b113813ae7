/*
 * Koin definition function for V1ProfileDetailsViewModel. It resolves the unqualified ProfileRepo
 * from the calling scope and passes it as profileRepo, like the V0 definition, without reading the
 * parameters.
 */
package com.syrirex.di

import com.syrirex.repo.ProfileRepo
import com.syrirex.ui.mobile.fragments.report.report.V1ProfileDetailsViewModel
import org.koin.core.scope.Scope
import org.koin.core.parameter.DefinitionParameters

internal object V1ProfileDetailsViewModelDefinition :
    Function2<Scope, DefinitionParameters, V1ProfileDetailsViewModel> {
    override fun invoke(
        definitionContext: Scope,
        parameters: DefinitionParameters
    ): V1ProfileDetailsViewModel =
        V1ProfileDetailsViewModel(
            profileRepo = definitionContext.get(ProfileRepo::class, null, null)
        )
}
