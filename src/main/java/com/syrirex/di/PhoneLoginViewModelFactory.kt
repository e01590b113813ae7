/*
 * Builds a PhoneLoginViewModel for Koin, resolving an Android Context and a UserRepo from the
 * scope.
 */
package com.syrirex.di

import android.content.Context

import com.syrirex.repo.UserRepo
import com.syrirex.ui.mobile.fragments.login.normalLogin.PhoneLoginViewModel

import org.koin.core.scope.Scope
import org.koin.core.parameter.DefinitionParameters

object PhoneLoginViewModelFactory : Function2<Scope, DefinitionParameters, PhoneLoginViewModel> {
    /**
     * Lookup follows constructor order, and if either binding is absent, Koin's get throws rather
     * than returning null.
     */
    override fun invoke(context: Scope, parameters: DefinitionParameters): PhoneLoginViewModel =
        PhoneLoginViewModel(
            context.get(Context::class, null, null),
            context.get(UserRepo::class, null, null)
        )
}
