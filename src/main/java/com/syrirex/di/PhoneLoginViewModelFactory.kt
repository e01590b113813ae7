package com.syrirex.di

import android.content.Context

import com.syrirex.repo.UserRepo
import com.syrirex.ui.mobile.fragments.login.normalLogin.PhoneLoginViewModel

import org.koin.core.definition.DefinitionContext
import org.koin.core.parameter.DefinitionParameters

object PhoneLoginViewModelFactory : Function2<DefinitionContext, DefinitionParameters, PhoneLoginViewModel> {
    /**
     * Same shape as BindPhoneViewModelFactory: Context then UserRepo, resolved unqualified from
     * the current scope; parameters are never read.
     */
    override fun invoke(context: DefinitionContext, parameters: DefinitionParameters): PhoneLoginViewModel =
        PhoneLoginViewModel(
            context.koin.get(Context::class, null, context.currentScope(), null),
            context.koin.get(UserRepo::class, null, context.currentScope(), null)
        )
}
