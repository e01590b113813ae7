/*
 * Builds LoginViewModel instances for Dagger from two providers, one for a Context and one for a
 * UserRepo. The instance path get() goes through provideInstance, which resolves both providers
 * and calls the constructor. newLoginViewModel skips the providers when the caller already holds
 * both values.
 */
package com.syrirex.ui.mobile.fragments.login.firstLogin;

import android.content.Context;

import com.syrirex.repo.UserRepo;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class LoginViewModel_Factory implements Factory<LoginViewModel> {
  private final Provider<Context> appContextProvider;

  private final Provider<UserRepo> userRepoProvider;

  public LoginViewModel_Factory(Provider<Context> appContextProvider,
      Provider<UserRepo> userRepoProvider) {
    this.appContextProvider = appContextProvider;
    this.userRepoProvider = userRepoProvider;
  }

  @Override
  public LoginViewModel get() {
    // Nothing is cached here: every call constructs a new LoginViewModel and asks both providers
    // afresh.
    return provideInstance(appContextProvider, userRepoProvider);
  }

  public static LoginViewModel provideInstance(Provider<Context> appContextProvider,
      Provider<UserRepo> userRepoProvider) {
    return new LoginViewModel(appContextProvider.get(), userRepoProvider.get());
  }

  public static LoginViewModel_Factory create(Provider<Context> appContextProvider,
      Provider<UserRepo> userRepoProvider) {
    return new LoginViewModel_Factory(appContextProvider, userRepoProvider);
  }

  public static LoginViewModel newLoginViewModel(Context appContext, UserRepo userRepo) {
    return new LoginViewModel(appContext, userRepo);
  }
}
