/*
 * Navigation action from the register result screen to the centralita screen, carrying no
 * arguments. getArguments returns a new empty Bundle on every call. Equality compares only the
 * action ID, matching a hash that depends on nothing else.
 */
package com.gallerex.tar_one;

import android.os.Bundle;
import android.support.annotation.NonNull;

import androidx.navigation.NavDirections;

public class RegisterResultFragmentDirections {
  @NonNull
  public static ActionRegisterResultFragmentToCentralitaFragment actionRegisterResultFragmentToCentralitaFragment(
      ) {
    return new ActionRegisterResultFragmentToCentralitaFragment();
  }

  public static class ActionRegisterResultFragmentToCentralitaFragment implements NavDirections {
    @Override
    public int getActionId() {
      return R.id.action_registerResultFragment_to_centralitaFragment;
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
      ActionRegisterResultFragmentToCentralitaFragment that = (ActionRegisterResultFragmentToCentralitaFragment) object;
      if (getActionId() != that.getActionId()) {
          return false;
      }
      return true;
    }

    @Override
    public int hashCode() {
      // Same scheme as the other direction classes: an action ID of 10 gives 31 * 1 + 10 = 41, so
      // equal actions always hash equally.
      int result = 1;
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    public String toString() {
      return "ActionRegisterResultFragmentToCentralitaFragment(actionId=" + getActionId() + "){"
          + "}";
    }
  }
}
