/*
 * Supplies the two argument-free navigation actions out of the phone login screen, toward password
 * reset and registration, each as an ActionOnlyNavDirections wrapping one action resource id.
 */
package com.syrirex.ui.mobile.fragments.login.normalLogin;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.syrirex.R;

public class PhoneLoginFragmentDirections {
  /**
   * Not instantiable; only the static methods are meant to be called.
   */
  private PhoneLoginFragmentDirections() {
  }

  @NonNull
  public static NavDirections actionPhoneLoginFragmentToResetPasswordFragment() {
    return new ActionOnlyNavDirections(R.id.action_phoneLoginFragment_to_resetPasswordFragment);
  }

  @NonNull
  public static NavDirections actionPhoneLoginFragmentToRegisterFragment() {
    return new ActionOnlyNavDirections(R.id.action_phoneLoginFragment_to_registerFragment);
  }
}
