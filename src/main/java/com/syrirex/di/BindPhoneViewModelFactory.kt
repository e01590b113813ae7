package com.syrirex.di

import android.content.Context

import com.syrirex.repo.UserRepo
import com.syrirex.ui.mobile.fragments.bindPhone.BindPhoneViewModel

import org.koin.core.definition.DefinitionContext
import org.koin.core.parameter.DefinitionParameters

object BindPhoneViewModelFactory : Function2<DefinitionContext, DefinitionParameters, BindPhoneViewModel> {
    /**
     * Context comes first, then UserRepo, matching BindPhoneViewModel's constructor; both need a
     * Koin definition, and parameters are ignored.
     */
    override fun invoke(context: DefinitionContext, parameters: DefinitionParameters): BindPhoneViewModel =
        BindPhoneViewModel(
            context.koin.get(Context::class, null, context.currentScope(), null),
            context.koin.get(UserRepo::class, null, context.currentScope(), null)
        )
}
