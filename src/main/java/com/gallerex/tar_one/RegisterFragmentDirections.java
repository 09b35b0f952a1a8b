/*
 * Navigation action from the register screen to the register result screen, carrying no arguments.
 * getArguments returns a new empty Bundle on every call. Two instances are equal exactly when
 * their action IDs match, and the hash depends only on that ID.
 */
package com.gallerex.tar_one;

import android.os.Bundle;
import android.support.annotation.NonNull;

import androidx.navigation.NavDirections;

public class RegisterFragmentDirections {
  @NonNull
  public static ActionRegisterFragmentToRegisterResultFragment actionRegisterFragmentToRegisterResultFragment(
      ) {
    return new ActionRegisterFragmentToRegisterResultFragment();
  }

  public static class ActionRegisterFragmentToRegisterResultFragment implements NavDirections {
    @Override
    public int getActionId() {
      return R.id.action_registerFragment_to_registerResultFragment;
    }

    @NonNull
    @Override
    public Bundle getArguments() {
      Bundle __outBundle = new Bundle();
      return __outBundle;
    }

    @Override
    public boolean equals(Object object) {
      if (this == object) {
          return true;
      }
      if (object == null || getClass() != object.getClass()) {
          return false;
      }
      ActionRegisterFragmentToRegisterResultFragment that = (ActionRegisterFragmentToRegisterResultFragment) object;
      if (getActionId() != that.getActionId()) {
          return false;
      }
      return true;
    }

    @Override
    public int hashCode() {
      // Starts at 1 and adds 31 times the previous value, so an action ID of 5 gives 31 * 1 + 5 =
      // 36.
      int result = 1;
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    public String toString() {
      return "ActionRegisterFragmentToRegisterResultFragment(actionId=" + getActionId() + "){"
          + "}";
    }
  }
}
