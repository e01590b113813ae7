/*
 * Gives the only navigation action out of the upward-gesture tutorial step, to the right-gesture
 * step, as an argument-free ActionOnlyNavDirections; the chain continues right, left, down, then
 * stop.
 */
package com.syrirex.ui.mobile.fragments.tutorial;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.syrirex.R;

public class TutorialGestureUpFragmentDirections {
  private TutorialGestureUpFragmentDirections() {
  }

  @NonNull
  public static NavDirections actionTutorialGestureUpFragmentToTutorialGestureRightFragment() {
    return new ActionOnlyNavDirections(R.id.action_tutorialGestureUpFragment_to_tutorialGestureRightFragment);
  }
}
