/*
 * Stand-in for androidx.navigation's NavDirections (no registry here serves androidx.navigation
 * for support-library fragments): an action ID and the arguments that go with it.
 */
package androidx.navigation;

import android.os.Bundle;
import android.support.annotation.NonNull;

public interface NavDirections {
    int getActionId();

    @NonNull
    Bundle getArguments();
}
