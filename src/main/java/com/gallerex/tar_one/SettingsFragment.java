/*
 * The user's settings: auto refresh of the switchboard, sharing the phone's contacts, and the
 * user's name as the server knows it.
 */
package com.gallerex.tar_one;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.gallerex.tar_one.model.Settings;
import com.gallerex.tar_one.model.Usuario;

public class SettingsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_settings, container, false);
        final Context context = inflater.getContext();
        Switch autoRefresh = v.findViewById(R.id.switch_auto_refresh), allowContacts = v.findViewById(R.id.switch_allow_contacts);
        autoRefresh.setChecked(Settings.retrieveAutoRefresh(context));
        autoRefresh.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                Settings.setAutoRefresh(context, checked);
            }
        });
        allowContacts.setChecked(Settings.retrieveAllowContacts(context));
        allowContacts.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                Settings.setAllowContacts(context, checked);
            }
        });

        final TextView txtName = v.findViewById(R.id.txt_settings_name);
        Usuario.getUserName(context, new Usuario.GetUserNameListener() {
            @Override
            public void onError(String message) {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onResponse(String nombre) {
                txtName.setText(nombre);
            }
        });
        v.findViewById(R.id.btn_save_name).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                Usuario.changeUserName(context, txtName.getText().toString(), new Usuario.ChangeUserNameListener() {
                    @Override
                    public void onError(String message) {
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onResponse() {
                        Toast.makeText(context, R.string.settings_name_saved, Toast.LENGTH_SHORT).show();
                    }
                });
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
