/*
 * Stand-in for androidx.navigation's NavHostFragment (no registry here serves androidx.navigation
 * for support-library fragments). Declared in a layout with app:navGraph (and app:defaultNavHost),
 * it shows the graph's destinations in its own FrameLayout through its child FragmentManager.
 */
package androidx.navigation.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.navigation.NavController;

public class NavHostFragment extends Fragment {
    private int graphId, containerId;
    private boolean defaultNavHost;
    private NavController navController;

    /** The NavController of the closest NavHostFragment among the fragment and its parents. */
    public static NavController findNavController(Fragment fragment) {
        for (Fragment f = fragment; f != null; f = f.getParentFragment())
            if (f instanceof NavHostFragment && ((NavHostFragment) f).navController != null)
                return ((NavHostFragment) f).navController;
        throw new IllegalStateException("Fragment " + fragment + " does not have a NavController set");
    }

    /** Reads the attributes by name, so no R of the app is needed. */
    @Override
    public void onInflate(Context context, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate(context, attrs, savedInstanceState);
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            if (attrs.getAttributeName(i).equals("navGraph"))
                graphId = attrs.getAttributeResourceValue(i, 0);
            else if (attrs.getAttributeName(i).equals("defaultNavHost"))
                defaultNavHost = attrs.getAttributeBooleanValue(i, false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) { // re-created: onCreate comes before onInflate
            graphId = savedInstanceState.getInt("graph");
            containerId = savedInstanceState.getInt("container");
        } else {
            containerId = getId() != 0 ? getId() : View.generateViewId();
        }
        if (graphId == 0)
            throw new IllegalStateException("NavHostFragment needs app:navGraph");
        navController = new NavController(this, containerId);
        if (defaultNavHost) // the activity's back press then pops this host's back stack first
            requireFragmentManager().beginTransaction().setPrimaryNavigationFragment(this).commit();
        if (savedInstanceState != null)
            navController.restoreState(savedInstanceState.getBundle("nav"));
        navController.setGraph(graphId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout frame = new FrameLayout(inflater.getContext());
        frame.setId(containerId);
        return frame;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("graph", graphId);
        outState.putInt("container", containerId);
        outState.putBundle("nav", navController.saveState());
    }
}
