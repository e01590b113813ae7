/*
 * Builds a VTStep5ViewModel for Koin from an Android Context and a ProfileRepo taken from the
 * scope.
 */
package com.syrirex.di

import android.content.Context

import com.syrirex.repo.ProfileRepo
import com.syrirex.ui.mobile.fragments.vt.vtGame.VTStep5ViewModel

import org.koin.core.scope.Scope
import org.koin.core.parameter.DefinitionParameters

object VTStep5ViewModelFactory : Function2<Scope, DefinitionParameters, VTStep5ViewModel> {
    /**
     * Context is resolved first to match the constructor order, and the definition parameters are
     * unused.
     */
    override fun invoke(context: Scope, parameters: DefinitionParameters): VTStep5ViewModel =
        VTStep5ViewModel(
            context.get(Context::class, null, null),
            context.get(ProfileRepo::class, null, null)
        )
}
