/*
 * Logs a registered user in with the company code and the phone number; on success it stores
 * what registering stores (ID, token, company code, last-call date) and opens the switchboard.
 */
package com.gallerex.tar_one;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.navigation.fragment.NavHostFragment;

import com.gallerex.tar_one.model.Llamada;
import com.gallerex.tar_one.model.Usuario;
import com.gallerex.tar_one.network.ParamObjects.UserLoginParams;

import java.util.Calendar;

public class LoginFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_login, container, false);
        final TextView txtCode = v.findViewById(R.id.txt_login_code), txtPhone = v.findViewById(R.id.txt_login_phone);
        v.findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                final Context context = button.getContext();
                if (txtCode.getText().length() == 0) {
                    Toast.makeText(context, R.string.login_no_code, Toast.LENGTH_SHORT).show();
                    return;
                }
                final String code = txtCode.getText().toString();
                Usuario.postUsuarioLogin(context, new UserLoginParams(code, txtPhone.getText().toString()), new Usuario.LoginListener() {
                    @Override
                    public void onError(String message) {
                        Toast.makeText(context, context.getString(R.string.login_failed, message), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onResponse(int id, String token) {
                        if (id != 0 && token != null) {
                            Usuario.setUserID(context, id);
                            Usuario.setUserToken(context, token);
                            Usuario.setCodigoEmpresa(context, Integer.valueOf(code));
                            Llamada.setLastCallDate(context, Calendar.getInstance().getTime().getTime());
                            if (isAdded())
                                NavHostFragment.findNavController(LoginFragment.this).navigate(R.id.action_loginFragment_to_centralitaFragment);
                        } else {
                            Toast.makeText(context, R.string.login_problem, Toast.LENGTH_SHORT).show();
                        }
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
