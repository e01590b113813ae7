/*
 * Builds a SplashViewModel for Koin by resolving UserRepo from the scope.
 */
package com.syrirex.di

import com.syrirex.repo.UserRepo
import com.syrirex.ui.mobile.fragments.splash.SplashViewModel

import org.koin.core.scope.Scope
import org.koin.core.parameter.DefinitionParameters

object SplashViewModelFactory : Function2<Scope, DefinitionParameters, SplashViewModel> {
    /**
     * No qualifier or parameters are passed to get, and the definition parameters are unused.
     */
    override fun invoke(context: Scope, parameters: DefinitionParameters): SplashViewModel =
        SplashViewModel(context.get(UserRepo::class, null, null))
}
