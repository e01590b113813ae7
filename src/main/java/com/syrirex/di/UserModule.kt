/*
 * Provides one Authenticator built on the AccountManager for the injected Context.
 */
package com.syrirex.di

import android.accounts.AccountManager
import com.syrirex.authenticator.Authenticator
import org.koin.dsl.module

val userModule = module {
    single { Authenticator(AccountManager.get(get())) }
}
