/*
 * Sets a VTFirmGameFragment's ViewModelProvider.Factory: on each injectMembers call a factory is
 * taken from the stored Provider and passed through the static helper to the fragment's setter.
 * The static create wraps a Provider in a new injector, and the helper accepts a factory directly
 * for callers that already hold one.
 */
package com.syrirex.ui.pad.fragments.vt.test;

import androidx.lifecycle.ViewModelProvider;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class VTFirmGameFragment_MembersInjector implements MembersInjector<VTFirmGameFragment> {
  private final Provider<ViewModelProvider.Factory> factoryProvider;

  public VTFirmGameFragment_MembersInjector(Provider<ViewModelProvider.Factory> factoryProvider) {
    this.factoryProvider = factoryProvider;
  }

  public static MembersInjector<VTFirmGameFragment> create(
      Provider<ViewModelProvider.Factory> factoryProvider) {
    return new VTFirmGameFragment_MembersInjector(factoryProvider);
  }

  @Override
  public void injectMembers(VTFirmGameFragment instance) {
    injectSetFactory$app_dashboardOfficialRelease(instance, factoryProvider.get());
  }

  public static void injectSetFactory$app_dashboardOfficialRelease(VTFirmGameFragment instance,
      ViewModelProvider.Factory factory) {
    instance.setFactory$app_dashboardOfficialRelease(factory);
  }
}
