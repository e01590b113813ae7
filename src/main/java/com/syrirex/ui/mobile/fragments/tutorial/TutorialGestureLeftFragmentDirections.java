/*
 * Gives the single navigation action from the left-gesture tutorial step to the downward-gesture
 * step, as an argument-free ActionOnlyNavDirections wrapping that action's resource id.
 */
package com.syrirex.ui.mobile.fragments.tutorial;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.syrirex.R;

public class TutorialGestureLeftFragmentDirections {
  private TutorialGestureLeftFragmentDirections() {
  }

  @NonNull
  public static NavDirections actionTutorialGestureLeftFragmentToTutorialGestureDownFragment() {
    return new ActionOnlyNavDirections(R.id.action_tutorialGestureLeftFragment_to_tutorialGestureDownFragment);
  }
}
