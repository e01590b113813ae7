/*
 * Serves as the Koin definition function for CheckLatestProfileReportViewModel. It resolves a
 * ProfileRepo and a UserRepo from the calling scope and passes both to the constructor.
 */
package com.syrirex.di

import com.syrirex.repo.ProfileRepo
import com.syrirex.repo.UserRepo
import com.syrirex.ui.mobile.activities.CheckLatestProfileReportViewModel
import org.koin.core.scope.Scope
import org.koin.core.parameter.DefinitionParameters

internal object CheckLatestProfileReportViewModelDefinition :
    Function2<Scope, DefinitionParameters, CheckLatestProfileReportViewModel> {
    override fun invoke(
        definitionContext: Scope,
        parameters: DefinitionParameters
    ): CheckLatestProfileReportViewModel =
        CheckLatestProfileReportViewModel(
            profileRepo = definitionContext.get(ProfileRepo::class, null, null),
            definitionContext.get(UserRepo::class, null, null)
        )
}
