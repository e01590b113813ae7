/*
 * Supplies navigation actions out of the login screen: each static method wraps one action
 * resource id in an ActionOnlyNavDirections, which carries no arguments, for a NavController to
 * navigate with.
 */
package com.syrirex.ui.mobile.fragments.login.firstLogin;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.syrirex.R;

public class LoginFragmentDirections {
  private LoginFragmentDirections() {
  }

  @NonNull
  public static NavDirections actionLoginFragmentToPhoneLoginFragment() {
    return new ActionOnlyNavDirections(R.id.action_loginFragment_to_phoneLoginFragment);
  }

  @NonNull
  public static NavDirections actionLoginFragmentToRegisterFragment() {
    return new ActionOnlyNavDirections(R.id.action_loginFragment_to_registerFragment);
  }
}
