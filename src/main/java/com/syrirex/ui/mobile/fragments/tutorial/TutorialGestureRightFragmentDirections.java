/*
 * Gives the single navigation action from the right-gesture tutorial step on to the left-gesture
 * step, as an ActionOnlyNavDirections holding just the action resource id and no arguments.
 */
package com.syrirex.ui.mobile.fragments.tutorial;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.syrirex.R;

public class TutorialGestureRightFragmentDirections {
  private TutorialGestureRightFragmentDirections() {
  }

  @NonNull
  public static NavDirections actionTutorialGestureRightFragmentToTutorialGestureLeftFragment(
      ) {
    return new ActionOnlyNavDirections(R.id.action_tutorialGestureRightFragment_to_tutorialGestureLeftFragment);
  }
}
