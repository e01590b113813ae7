/*
 * Registers three repositories as Koin singletons; each get() is resolved by type from other
 * modules, so every argument type must be bound somewhere.
 */
package com.syrirex.di

import com.syrirex.repo.ProfileRepo
import com.syrirex.repo.SettingsRepo
import com.syrirex.repo.UserRepo
import org.koin.dsl.module

val repoModule = module {
    single { ProfileRepo(get(), get(), get(), get(), get()) }
    single { SettingsRepo(get(), get(), get()) }
    single {
        UserRepo(
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get()
        )
    }
}
