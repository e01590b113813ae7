/*
 * Builds a BannerViewModel for Koin by resolving its UserRepo from the scope.
 */
package com.syrirex.di

import com.syrirex.repo.UserRepo
import com.syrirex.ui.mobile.fragments.home.banner.BannerViewModel

import org.koin.core.scope.Scope
import org.koin.core.parameter.DefinitionParameters

object BannerViewModelFactory : Function2<Scope, DefinitionParameters, BannerViewModel> {
    /**
     * Ignores the definition parameters and looks up the unqualified UserRepo binding.
     */
    override fun invoke(context: Scope, parameters: DefinitionParameters): BannerViewModel =
        BannerViewModel(context.get(UserRepo::class, null, null))
}
