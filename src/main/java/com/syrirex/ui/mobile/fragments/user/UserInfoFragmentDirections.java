/*
 * Gives the one navigation action from the user info screen to the about screen, wrapped as an
 * ActionOnlyNavDirections with no arguments.
 */
package com.syrirex.ui.mobile.fragments.user;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.syrirex.R;

public class UserInfoFragmentDirections {
  private UserInfoFragmentDirections() {
  }

  @NonNull
  public static NavDirections actionUserInfoFragmentToAboutFragment() {
    return new ActionOnlyNavDirections(R.id.action_userInfoFragment_to_aboutFragment);
  }
}
