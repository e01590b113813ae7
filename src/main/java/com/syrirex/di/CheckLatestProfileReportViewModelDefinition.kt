package com.syrirex.di

import com.syrirex.repo.ProfileRepo
import com.syrirex.repo.UserRepo
import com.syrirex.ui.mobile.activities.CheckLatestProfileReportViewModel
import org.koin.core.definition.DefinitionContext
import org.koin.core.parameter.DefinitionParameters

internal object CheckLatestProfileReportViewModelDefinition :
    Function2<DefinitionContext, DefinitionParameters, CheckLatestProfileReportViewModel> {
    /**
     * UserRepo is passed positionally, so it must stay the constructor's second parameter. Both
     * repos resolve unqualified from the current scope; DefinitionParameters are ignored.
     */
    override fun invoke(
        definitionContext: DefinitionContext,
        parameters: DefinitionParameters
    ): CheckLatestProfileReportViewModel =
        CheckLatestProfileReportViewModel(
            profileRepo = definitionContext.getKoin()
                .get(ProfileRepo::class, null, definitionContext.currentScope(), null),
            definitionContext.getKoin().get(UserRepo::class, null, definitionContext.currentScope(), null)
        )
}
