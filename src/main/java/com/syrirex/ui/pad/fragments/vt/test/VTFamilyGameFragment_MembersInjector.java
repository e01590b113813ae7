/*
 * Gives a VTFamilyGameFragment its ViewModelProvider.Factory: injectMembers asks the held Provider
 * for a factory on each call and passes it to the static helper, which hands it to the fragment's
 * setter. create builds the injector from a Provider, and the helper can also be called directly
 * with a ready factory.
 */
package com.syrirex.ui.pad.fragments.vt.test;

import androidx.lifecycle.ViewModelProvider;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class VTFamilyGameFragment_MembersInjector implements MembersInjector<VTFamilyGameFragment> {
  private final Provider<ViewModelProvider.Factory> factoryProvider;

  public VTFamilyGameFragment_MembersInjector(Provider<ViewModelProvider.Factory> factoryProvider) {
    this.factoryProvider = factoryProvider;
  }

  public static MembersInjector<VTFamilyGameFragment> create(
      Provider<ViewModelProvider.Factory> factoryProvider) {
    return new VTFamilyGameFragment_MembersInjector(factoryProvider);
  }

  @Override
  public void injectMembers(VTFamilyGameFragment instance) {
    injectSetFactory$app_dashboardOfficialRelease(instance, factoryProvider.get());
  }

  public static void injectSetFactory$app_dashboardOfficialRelease(VTFamilyGameFragment instance,
      ViewModelProvider.Factory factory) {
    instance.setFactory$app_dashboardOfficialRelease(factory);
  }
}
