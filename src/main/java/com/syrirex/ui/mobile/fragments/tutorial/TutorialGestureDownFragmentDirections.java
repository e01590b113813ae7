/*
 * Gives the single navigation action out of the downward-gesture tutorial step, to the
 * stop-gesture step, as an ActionOnlyNavDirections that wraps only the action id and carries no
 * arguments.
 */
package com.syrirex.ui.mobile.fragments.tutorial;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.syrirex.R;

public class TutorialGestureDownFragmentDirections {
  private TutorialGestureDownFragmentDirections() {
  }

  @NonNull
  public static NavDirections actionTutorialGestureDownFragmentToTutorialGestureStopFragment() {
    return new ActionOnlyNavDirections(R.id.action_tutorialGestureDownFragment_to_tutorialGestureStopFragment);
  }
}
