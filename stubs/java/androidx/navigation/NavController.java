/*
 * Stand-in for androidx.navigation's NavController.
 */
package androidx.navigation;

public class NavController {
    public void navigate(int resId) {
    }

    public void navigate(NavDirections directions) {
    }
}
