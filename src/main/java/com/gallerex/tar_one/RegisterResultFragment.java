package com.gallerex.tar_one;

import android.net.Uri;
import android.support.v4.app.Fragment;

public class RegisterResultFragment extends Fragment {

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
