/*
 * Tells the user the registration is done; its button goes on to the switchboard.
 */
package com.gallerex.tar_one;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.navigation.fragment.NavHostFragment;

public class RegisterResultFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_register_result, container, false);
        v.findViewById(R.id.btn_register_result).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                NavHostFragment.findNavController(RegisterResultFragment.this)
                        .navigate(RegisterResultFragmentDirections.actionRegisterResultFragmentToCentralitaFragment());
            }
        });
        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (!(context instanceof OnFragmentInteractionListener))
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
