/*
 * Creates an EnrollProfileViewModel for Koin from the calling scope, resolving the Android Context
 * and a ProfileRepo. The definition parameters are not read.
 */
package com.syrirex.di

import android.content.Context
import com.syrirex.repo.ProfileRepo
import com.syrirex.ui.mobile.fragments.enrollProfile.EnrollProfileViewModel
import org.koin.core.scope.Scope
import org.koin.core.parameter.DefinitionParameters

internal object EnrollProfileViewModelDefinition :
    Function2<Scope, DefinitionParameters, EnrollProfileViewModel> {
    override fun invoke(definitionContext: Scope, parameters: DefinitionParameters): EnrollProfileViewModel =
        EnrollProfileViewModel(
            appContext = definitionContext.get(Context::class, null, null),
            profileRepo = definitionContext.get(ProfileRepo::class, null, null)
        )
}
