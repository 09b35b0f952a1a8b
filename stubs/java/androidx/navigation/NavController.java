/*
 * Stand-in for androidx.navigation's NavController (no registry here serves androidx.navigation
 * for support-library fragments). It reads a graph from res/xml and shows its fragment
 * destinations in the host's child FragmentManager: each navigation replaces the shown fragment
 * and goes on the back stack, named by the destination ID, except when popUpTo pops the root
 * destination inclusively: then the new destination becomes the root.
 */
package androidx.navigation;

import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

public class NavController {
    private final Map<Integer, String> destinations = new HashMap<>(); // ID to fragment class
    private final Map<String, int[]> actions = new HashMap<>(); // "owner/ID" to {dest, popUpTo, inclusive}
    private final Fragment host;
    private final int containerId;
    private int root; // the destination below all back stack entries

    public NavController(Fragment host, int containerId) {
        this.host = host;
        this.containerId = containerId;
    }

    /** Reads the graph and shows its start destination, unless restoreState brought one back. */
    public void setGraph(int graphResId) {
        int start = 0, owner = 0;
        XmlResourceParser p = host.getResources().getXml(graphResId);
        try {
            for (int ev = p.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = p.next()) {
                if (ev == XmlPullParser.END_TAG && p.getName().equals("fragment"))
                    owner = 0;
                if (ev != XmlPullParser.START_TAG)
                    continue;
                int id = 0, dest = 0, popUpTo = 0, inclusive = 0;
                String name = null;
                for (int i = 0; i < p.getAttributeCount(); i++) {
                    switch (p.getAttributeName(i)) {
                        case "id": id = p.getAttributeResourceValue(i, 0); break;
                        case "name": name = p.getAttributeValue(i); break;
                        case "startDestination": start = p.getAttributeResourceValue(i, 0); break;
                        case "destination": dest = p.getAttributeResourceValue(i, 0); break;
                        case "popUpTo": popUpTo = p.getAttributeResourceValue(i, 0); break;
                        case "popUpToInclusive": inclusive = p.getAttributeBooleanValue(i, false) ? 1 : 0; break;
                    }
                }
                if (p.getName().equals("fragment"))
                    destinations.put(owner = id, name);
                else if (p.getName().equals("action"))
                    actions.put(owner + "/" + id, new int[]{dest, popUpTo, inclusive});
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read the navigation graph", e);
        } finally {
            p.close(); // not try-with-resources: AutoCloseable only from API 24
        }
        if (root == 0)
            show(start, 0, false, null);
    }

    /** Follows an action of the current destination (or a global one), or goes to a destination. */
    public void navigate(int resId) {
        navigate(resId, null);
    }

    public void navigate(NavDirections directions) {
        navigate(directions.getActionId(), directions.getArguments());
    }

    private void navigate(int resId, Bundle args) {
        int[] action = actions.get(getCurrentDestination() + "/" + resId);
        if (action == null)
            action = actions.get("0/" + resId);
        if (action == null && destinations.containsKey(resId))
            action = new int[]{resId, 0, 0};
        if (action == null)
            throw new IllegalArgumentException("No action or destination " + resId + " from " + getCurrentDestination());
        show(action[0], action[1], action[2] != 0, args);
    }

    private int getCurrentDestination() {
        FragmentManager fm = host.getChildFragmentManager();
        int n = fm.getBackStackEntryCount();
        return n == 0 ? root : Integer.parseInt(fm.getBackStackEntryAt(n - 1).getName());
    }

    public Bundle saveState() {
        Bundle state = new Bundle();
        state.putInt("root", root);
        return state;
    }

    /** Before setGraph on a re-created host; its child FragmentManager restores the rest. */
    public void restoreState(Bundle state) {
        if (state != null)
            root = state.getInt("root");
    }

    private void show(int dest, int popUpTo, boolean inclusive, Bundle args) {
        FragmentManager fm = host.getChildFragmentManager();
        if (fm.isStateSaved())
            return; // as the library does: no navigation once the state is saved
        boolean asRoot = root == 0;
        if (popUpTo != 0) {
            int i = fm.getBackStackEntryCount() - 1;
            while (i >= 0 && !String.valueOf(popUpTo).equals(fm.getBackStackEntryAt(i).getName()))
                i--;
            if (i >= 0) {
                fm.popBackStack(fm.getBackStackEntryAt(i).getId(), inclusive ? FragmentManager.POP_BACK_STACK_INCLUSIVE : 0);
            } else if (popUpTo == root) {
                if (fm.getBackStackEntryCount() > 0)
                    fm.popBackStack(fm.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                asRoot = inclusive;
            }
        }
        Fragment fragment = Fragment.instantiate(host.requireContext(), destinations.get(dest), args);
        // With reordering, the pops and the replace run as one step: popped fragments don't come back on the way
        FragmentTransaction t = fm.beginTransaction().setReorderingAllowed(true)
                .replace(containerId, fragment).setPrimaryNavigationFragment(fragment);
        if (asRoot)
            root = dest;
        else
            t.addToBackStack(String.valueOf(dest));
        t.commit();
        fm.executePendingTransactions();
    }
}
