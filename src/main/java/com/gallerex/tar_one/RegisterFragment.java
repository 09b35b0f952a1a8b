/*
 * Lets a new user register against a company code. The check button fetches the departments for
 * that code: a non-null list fills the spinner and reveals the hidden fields, while null hides
 * them. The spinner listener keeps selectedDepartment current, and the register button reads it to
 * choose which parameter object to post. On success, the user ID, token, company code and current
 * time are stored, and the fragment navigates to the result screen.
 */
package com.gallerex.tar_one;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;

import com.gallerex.tar_one.model.Departamento;
import com.gallerex.tar_one.model.Llamada;
import com.gallerex.tar_one.model.Usuario;
import com.gallerex.tar_one.network.ParamObjects.UserRegisterParams;
import com.gallerex.tar_one.network.ParamObjects.UserRegisterParamsNoDepartment;

import java.util.Calendar;
import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link RegisterFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link RegisterFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class RegisterFragment extends Fragment implements View.OnClickListener{
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    /**
     * newInstance stores these argument keys, and onCreate reads them back into mParam1 and
     * mParam2.
     */
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;
    private OnFragmentInteractionListener mListener;

    /**
     * Bound in onCreateView. setViewsVisibility toggles all of them except txtCode, which stays
     * visible so the code can be entered and checked.
     */
    private TextView txtName, txtCode, txtPhone, txtSelect;
    private CheckBox chkTransfer;
    Spinner spinnerDepartamentos;
    private Button btnRegister;
    /**
     * Null until the spinner reports a selection, and registration is refused while it is null.
     * Loading the adapter makes the spinner report its first item, so a successful check with a
     * non-empty list sets it.
     */
    private Departamento selectedDepartment;
    /**
     * The code that the last successful check validated; registration needs the code field to
     * still hold it.
     */
    private String checkedCode;

    public RegisterFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment RegisterFragment.
     */
    public static RegisterFragment newInstance(String param1, String param2) {
        RegisterFragment fragment = new RegisterFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_register, container, false);
        txtCode = v.findViewById(R.id.txt_code);
        txtName = v.findViewById(R.id.txt_name);
        txtPhone = v.findViewById(R.id.txt_phone);
        txtSelect = v.findViewById(R.id.txt_select);
        chkTransfer = v.findViewById(R.id.check_transfer);
        // Both buttons use this fragment as their listener, and onClick tells them apart by view
        // id.
        btnRegister = v.findViewById(R.id.btn_register);
        btnRegister.setOnClickListener(this);
        ImageButton btnCheckCode = v.findViewById(R.id.btn_check_code);
        btnCheckCode.setOnClickListener(this);
        spinnerDepartamentos = v.findViewById(R.id.spinner_department);

        return v;
    }


    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener interface, or attaching fails with a
        // RuntimeException. MainActivity implements it.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that the detached activity is no longer held, and onButtonPressed then does
        // nothing.
        mListener = null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_register:
               // Registration is allowed only once a department has been selected, which in turn
               // requires a successful code check, and while the code field holds the checked code.
               if (this.getContext() != null && selectedDepartment != null && txtCode.getText().toString().equals(checkedCode)) {
                   // A department ID of 0 selects the parameter object without a department. Any
                   // other ID, say 7, sends UserRegisterParams with the department as the string
                   // "7".
                   Usuario.postUsuarioRegister(this.getContext(), selectedDepartment.getIdDepartamento() == 0 ?
                        new UserRegisterParamsNoDepartment(txtCode.getText().toString(), txtName.getText().toString(), txtPhone.getText().toString(), chkTransfer.isChecked()) :
                               new UserRegisterParams(txtCode.getText().toString(), txtName.getText().toString(), txtPhone.getText().toString(), chkTransfer.isChecked(), String.valueOf(selectedDepartment.getIdDepartamento())), new Usuario.RegisterListener() {
                       @Override
                       public void onError(String message) {
                           Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                       }

                       @Override
                       public void onResponse(int id, String token) {

                           // Success requires both a non-zero ID and a non-null token. Otherwise
                           // only a toast is shown and nothing is stored.
                           if ((id != 0) && (token != null)) {

                               // The context comes from the clicked view captured by the callback,
                               // not from getContext.
                               Usuario.setUserID(v.getContext(), id);
                               Usuario.setUserToken(v.getContext(), token);
                               // Stores the checked code, not an edit made to the field since.
                               Usuario.setCodigoEmpresa(v.getContext(), Integer.valueOf(checkedCode));
                               // Stores the current time in epoch milliseconds as the last call
                               // date.
                               Llamada.setLastCallDate(v.getContext(), Calendar.getInstance().getTime().getTime());

                               // Navigates by destination ID rather than through
                               // RegisterFragmentDirections.
                               NavController navController = NavHostFragment.findNavController(RegisterFragment.this);
                               navController.navigate(R.id.registerResultFragment);
                           } else {
                               Toast.makeText(RegisterFragment.this.getContext(), "Ha habido un problema. Vuelve a intentarlo más tarde", Toast.LENGTH_SHORT).show();
                           }

                       }
                   });
               } else {
                   Toast.makeText(getContext(), "Antes de registrarte, debes validar tu código de empresa. Pulsa el botón al lado del código introducido" , Toast.LENGTH_SHORT).show();
               }
                break;
            case R.id.btn_check_code:
               // A check runs only with a non-empty code field.
               if (getContext() != null && txtCode.getText().length() > 0) {
                   final String code = txtCode.getText().toString();
                   Departamento.getDepartamentosByID(this.getContext(), Integer.valueOf(code), new Departamento.DepartamentosListener() {
                       @Override
                       public void onError(String message) {
                           Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();

                       }

                       @Override
                       public void onResponse(List<Departamento> departamentoList) {
                          // A null list marks the code as wrong and hides the registration fields.
                          // A non-null list, even an empty one, fills the spinner and shows them.
                          if (departamentoList != null) {
                              checkedCode = code;
                              loadDepartamentosSpinner(spinnerDepartamentos, departamentoList);
                              setViewsVisibility(true);
                          } else {
                              Toast.makeText(getContext(), "Código de empresa incorrecto", Toast.LENGTH_SHORT).show();
                              setViewsVisibility(false);
                          }
                       }
                   });
               }

                break;
        }
    }

    /**
     * Backs the spinner with the department list, using spinner_item for both the closed and
     * drop-down rows. Each row's text comes from the department's toString.
     */
    private void loadDepartamentosSpinner(Spinner spinner, List<Departamento> lstDepartamentos) {

        ArrayAdapter<Departamento> adapter = new ArrayAdapter<>(spinner.getContext(),
                R.layout.spinner_item, R.id.txt_spinner, lstDepartamentos);
        adapter.setDropDownViewResource(R.layout.spinner_item);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // position indexes the same list that backs the adapter, so the lookup matches the
                // row shown.
                selectedDepartment = lstDepartamentos.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Leaves a non-null, default-built Departamento, so the register guard passes and
                // the ID check then uses that object's ID.
                selectedDepartment = new Departamento();
            }
        });
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * INVISIBLE keeps each view's layout space, so the screen does not reflow when the fields
     * appear or disappear.
     */
    private void setViewsVisibility(boolean visible) {
        txtName.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        txtPhone.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        txtSelect.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        spinnerDepartamentos.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        chkTransfer.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        btnRegister.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }
}
