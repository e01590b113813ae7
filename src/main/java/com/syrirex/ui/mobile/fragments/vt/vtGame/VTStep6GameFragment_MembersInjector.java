/*
 * Fills the ViewModelProvider.Factory dependency of a VTStep6GameFragment by calling its setter.
 * injectMembers asks the provider for a factory on each call and hands it to the static inject
 * method, which callers can also use directly with a factory they already have.
 */
package com.syrirex.ui.mobile.fragments.vt.vtGame;

import androidx.lifecycle.ViewModelProvider;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class VTStep6GameFragment_MembersInjector implements MembersInjector<VTStep6GameFragment> {
  private final Provider<ViewModelProvider.Factory> factoryProvider;

  public VTStep6GameFragment_MembersInjector(Provider<ViewModelProvider.Factory> factoryProvider) {
    this.factoryProvider = factoryProvider;
  }

  public static MembersInjector<VTStep6GameFragment> create(
      Provider<ViewModelProvider.Factory> factoryProvider) {
    return new VTStep6GameFragment_MembersInjector(factoryProvider);
  }

  @Override
  public void injectMembers(VTStep6GameFragment instance) {
    injectSetFactory$app_dashboardOfficialRelease(instance, factoryProvider.get());
  }

  public static void injectSetFactory$app_dashboardOfficialRelease(VTStep6GameFragment instance,
      ViewModelProvider.Factory factory) {
    instance.setFactory$app_dashboardOfficialRelease(factory);
  }
}
