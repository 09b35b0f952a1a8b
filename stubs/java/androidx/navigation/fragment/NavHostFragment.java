/*
 * Stand-in for androidx.navigation's NavHostFragment.
 */
package androidx.navigation.fragment;

import android.support.v4.app.Fragment;

import androidx.navigation.NavController;

public class NavHostFragment extends Fragment {
    public static NavController findNavController(Fragment fragment) {
        return new NavController();
    }
}
