/*
 * The start destination: a logged-in user (stored ID and token) goes straight on to the
 * switchboard; anyone else chooses between registering and logging in.
 */
package com.gallerex.tar_one;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.navigation.fragment.NavHostFragment;

import com.gallerex.tar_one.model.Usuario;

public class LaunchFragment extends Fragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_launch, container, false);
        Context context = inflater.getContext();
        if (Usuario.isLoggedIn(context)) {
            // Posted: the view is created inside a fragment transaction, and navigating is another
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    if (isAdded() && !isStateSaved())
                        navigate(R.id.action_launchFragment_to_centralitaFragment);
                }
            });
        } else {
            View register = v.findViewById(R.id.btn_launch_register), login = v.findViewById(R.id.btn_launch_login);
            register.setVisibility(View.VISIBLE);
            login.setVisibility(View.VISIBLE);
            register.setOnClickListener(this);
            login.setOnClickListener(this);
        }
        return v;
    }

    @Override
    public void onClick(View v) {
        navigate(v.getId() == R.id.btn_launch_register ? R.id.action_launchFragment_to_registerFragment
                : R.id.action_launchFragment_to_loginFragment);
    }

    private void navigate(int action) {
        NavHostFragment.findNavController(this).navigate(action);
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
