package com.gallerex.tar_one;

import android.net.Uri;
import android.support.v4.app.Fragment;

public class LaunchFragment extends Fragment {

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
