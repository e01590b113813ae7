/*
 * Builds a BindPhoneViewModel for Koin, pulling an Android Context and a UserRepo from the scope.
 */
package com.syrirex.di

import android.content.Context

import com.syrirex.repo.UserRepo
import com.syrirex.ui.mobile.fragments.bindPhone.BindPhoneViewModel

import org.koin.core.scope.Scope
import org.koin.core.parameter.DefinitionParameters

object BindPhoneViewModelFactory : Function2<Scope, DefinitionParameters, BindPhoneViewModel> {
    /**
     * Arguments are resolved in constructor order, Context then UserRepo, and the definition
     * parameters are unused.
     */
    override fun invoke(context: Scope, parameters: DefinitionParameters): BindPhoneViewModel =
        BindPhoneViewModel(
            context.get(Context::class, null, null),
            context.get(UserRepo::class, null, null)
        )
}
