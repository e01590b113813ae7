package com.syrirex.di

import com.syrirex.repo.UserRepo
import com.syrirex.ui.mobile.fragments.home.banner.BannerViewModel

import org.koin.core.definition.DefinitionContext
import org.koin.core.parameter.DefinitionParameters

object BannerViewModelFactory : Function2<DefinitionContext, DefinitionParameters, BannerViewModel> {
    /**
     * A fresh BannerViewModel per call; parameters are unused and UserRepo comes unqualified from
     * the current scope.
     */
    override fun invoke(context: DefinitionContext, parameters: DefinitionParameters): BannerViewModel =
        BannerViewModel(context.koin.get(UserRepo::class, null, context.currentScope(), null))
}
