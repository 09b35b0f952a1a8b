package com.gallerex.tar_one;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.navigation.fragment.NavHostFragment;

import com.github.javiersantos.appupdater.AppUpdater;
import com.github.javiersantos.appupdater.enums.Display;
import com.github.javiersantos.appupdater.enums.UpdateFrom;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.gallerex.tar_one.model.Contacto;
import com.gallerex.tar_one.model.Departamento;
import com.gallerex.tar_one.model.Settings;
import com.gallerex.tar_one.model.Usuario;
import com.gallerex.tar_one.phone.StatusCheckerJob;

import java.util.ArrayList;
import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link CentralitaFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link CentralitaFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class CentralitaFragment extends Fragment implements View.OnClickListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;
    private RecyclerView recyclerView;
    private CentralitaFragmentAdapter adapter;
    private List<Usuario> usuarios = new ArrayList<>();
    public static int PERMISSIONS_REQUEST_READ_CONTACTS = 9999;

    private static final int itemConfiguracion = 6666;
    private static final int itemAbout = 7777;
    private static final int itemLogout = 8888;

    private View menuLayout;

    public CentralitaFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment CentralitaFragment.
     */
    public static CentralitaFragment newInstance(String param1, String param2) {
        CentralitaFragment fragment = new CentralitaFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setHasOptionsMenu(true);

        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_centralita, container, false);

        RecyclerView recyclerView1 = view.findViewById(R.id.recycler_contacts_centralita);
        FloatingActionButton fabRefresh = view.findViewById(R.id.fab_refresh);
        // Auto refresh makes the manual refresh button redundant, so it is only shown when polling
        // is off.
        if (Settings.retrieveAutoRefresh(view.getContext()))
            fabRefresh.hide();
        else fabRefresh.show();
        fabRefresh.setOnClickListener(this);
        // Column count comes from screen width in dp; see numberOfRows.
        LinearLayoutManager layoutManager = new GridLayoutManager(getActivity(), numberOfRows(view.getContext()));
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView1.setLayoutManager(layoutManager);

        if (getContext() != null) {
            adapter = new CentralitaFragmentAdapter(getContext(), usuarios);
            recyclerView1.setAdapter(adapter);
        }

        loadDepartamentosSpinner(view.findViewById(R.id.spinner_departments));

        menuLayout = view.findViewById(R.id.menu_vertical);
        FloatingActionButton fabActions = view.findViewById(R.id.fab_actions);
        fabActions.setOnClickListener(this);
        ImageButton btnMulti = menuLayout.findViewById(R.id.btn_multi);
        btnMulti.setOnClickListener(this);
        ImageButton btnTransfer = menuLayout.findViewById(R.id.btn_transfer);
        btnTransfer.setOnClickListener(this);
        ImageButton btnContacts = menuLayout.findViewById(R.id.btn_contacs);
        btnContacts.setOnClickListener(this);

        // May show the consent dialog or start an upload each time the view is created.
        if (getContext() != null)
            requestPermission(getContext());

        // Started on every view creation; it is never stopped here.
        StatusCheckerJob.runStatusChecker();
        return view;
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Update checks need a context; with Play Store present the store listing is used,
        // otherwise a remote JSON file describes the latest version. Empty button labels leave the
        // dialog with only the update action, and it cannot be cancelled.
        if (getContext() != null) {

            // Si está instalada la Play Store, las actualizaciones se comprueban allí
            if (isPlayStoreInstalled(getContext())) {
                AppUpdater appUpdater = new AppUpdater(getContext());
                appUpdater
                        .setDisplay(Display.DIALOG)
                        .setCancelable(false)
                        .setButtonDismiss("")
                        .setButtonDoNotShowAgain("")
                        .setUpdateFrom(UpdateFrom.GOOGLE_PLAY)
                        .start();
            } else {// Si no, se comprueban mediante un JSON
                AppUpdater appUpdater = new AppUpdater(getContext());
                appUpdater
                        .setDisplay(Display.DIALOG)
                        .setCancelable(false)
                        .setButtonDismiss("")
                        .setButtonDoNotShowAgain("")
                        .setUpdateFrom(UpdateFrom.JSON) // The method for checking updates
                        .setUpdateJSON("https://api.myjson.com/bins/189qnk") // JSON URL
                        .start();
            }
        }


        // The handler must exist before startRepeatingTask below, because the first run posts to
        // it.
        mHandler = new Handler();

        // With auto refresh on, the server decides whether transfers are allowed; when not, the
        // list, spinner and actions are hidden and an explanatory text shown. The manual refresh
        // button is hidden in onCreateView under the same setting.
        if(Settings.retrieveAutoRefresh(view.getContext())){
            Usuario.getTransferir(view.getContext(), new Usuario.GetTransferirListener() {
                @Override
                public void onResponse(final Boolean transfer) {
                    // Views are looked up from the captured root; the response can arrive after
                    // the view is destroyed, which is why each block catches NullPointerException.
                    RecyclerView recyclerView1 = view.findViewById(R.id.recycler_contacts_centralita);
                        Spinner spinnerDepartments = view.findViewById(R.id.spinner_departments);
                        TextView txtDepartments = view.findViewById(R.id.txt_departments);
                        FloatingActionButton fabActions = view.findViewById(R.id.fab_actions);
                        TextView txtNoTransfer = view.findViewById(R.id.txt_no_transfer);

                        if (transfer) {
                            try {
                            recyclerView1.setVisibility(View.VISIBLE);
                            spinnerDepartments.setVisibility(View.VISIBLE);
                            txtDepartments.setVisibility(View.VISIBLE);
                            fabActions.setVisibility(View.VISIBLE);
                            txtNoTransfer.setText("");
                            }
                            catch (NullPointerException e){ e.printStackTrace(); }
                        } else {
                            try {
                            recyclerView1.setVisibility(View.INVISIBLE);
                            spinnerDepartments.setVisibility(View.INVISIBLE);
                            txtDepartments.setVisibility(View.INVISIBLE);
                            fabActions.setVisibility(View.INVISIBLE);
                            txtNoTransfer.setText(getString(R.string.txt_no_transfer));
                            }
                            catch (NullPointerException e){ e.printStackTrace(); }
                        }
                }

                @Override
                public void onError(String msg) {

                }
            });
            startRepeatingTask();
        }
    }

    // Se detiene la actualización periódica de la lista
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        stopRepeatingTask();
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener; attaching to any other context fails immediately.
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
        mListener = null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Llamada directa.
            case R.id.btn_multi:
                // Direct-dial buttons place a call to a fixed short number without confirmation;
                // that needs CALL_PHONE, and when it is missing only the permission is requested
                // and the user must press again.
                final Intent intentMulti = new Intent(
                        Intent.ACTION_CALL,
                        Uri.parse("tel:" + "3")
                );
                intentMulti.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                intentMulti.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (ActivityCompat.checkSelfPermission(v.getContext(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED){
                    startActivity(intentMulti);
                } else {
                    ActivityCompat.requestPermissions(
                            (MainActivity) v.getContext(),
                            new String[]{Manifest.permission.CALL_PHONE},
                            122);
                }
                break;
            // Llamada directa.
            case R.id.btn_transfer:
                final Intent intentTransfer = new Intent(
                        Intent.ACTION_CALL,
                        Uri.parse("tel:" + "4")
                );
                intentTransfer.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                intentTransfer.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (ActivityCompat.checkSelfPermission(v.getContext(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED){
                    startActivity(intentTransfer);
                } else {
                    ActivityCompat.requestPermissions(
                            (MainActivity) v.getContext(),
                            new String[]{Manifest.permission.CALL_PHONE},
                            122);
                }
                break;
            case R.id.btn_contacs:
                startActivity(new Intent(getActivity(), contactsActivity.class));
                break;
            case R.id.fab_actions:
                // Toggles the vertical action menu between shown and GONE so it takes no layout
                // space while closed.
                if (menuLayout.getVisibility() == View.VISIBLE){
                    menuLayout.setVisibility(View.GONE);

                } else {
                    menuLayout.setVisibility(View.VISIBLE);
                }


                break;
            case R.id.fab_refresh:
                // Manual refresh uses the stored department, the same one the periodic checker
                // polls.
                updateList(v.getContext(), Departamento.retrieveLastDepartment(v.getContext()));
                break;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.add(Menu.NONE, itemConfiguracion, Menu.NONE, "Configuración");
        menu.add(Menu.NONE, itemAbout, Menu.FIRST, "Acerca de");
        menu.add(Menu.NONE, itemLogout, Menu.FIRST + 1, "Cerrar sesión");
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case itemConfiguracion:
                NavHostFragment.findNavController(this)
                        .navigate(R.id.action_centralitaFragment_to_settingsFragment);

                break;

            case itemAbout:
                NavHostFragment.findNavController(this)
                        .navigate(R.id.action_centralitaFragment_to_aboutFragment);
                break;

            case itemLogout:
                if (getContext() != null) {
                    Usuario.logOutUser(getContext());
                    NavHostFragment.findNavController(this)
                            .navigate(R.id.action_centralitaFragment_to_launchFragment2);
                }
                break;
        }
        // Returns true for every item, so unknown items are also reported as handled.
        return true;
    }

    /**
     * Columns = floor((widthDp - 48) / 152). Example: a 360 dp wide screen gives floor(312 / 152)
     * = 2; a 600 dp screen gives floor(552 / 152) = 3. A screen narrower than 200 dp yields 1 or
     * less, and GridLayoutManager rejects a span count below 1.
     */
    private int numberOfRows(@NonNull Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        float dpWidth = displayMetrics.widthPixels / displayMetrics.density;
        float card_padding = 48.0f;
        float card_width = 152;
        return (int) Math.floor((dpWidth - card_padding) / card_width);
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
     * Departments are fetched asynchronously for the user's company; the selection listener is
     * attached only once the list arrives, so positions always index into this same list.
     */
    private void loadDepartamentosSpinner(final Spinner spinner) {


        Departamento.getDepartamentosByID(spinner.getContext(),
                Usuario.retrieveCodigoEmpresa(spinner.getContext()), new Departamento.DepartamentosListener() {
                    @Override
                    public void onResponse(final List<Departamento> departamentos) {
                        ArrayAdapter<Departamento> dataAdapter = new ArrayAdapter<>(spinner.getContext(), R.layout.spinner_item, R.id.txt_spinner, departamentos);
                        dataAdapter.setDropDownViewResource(R.layout.spinner_item);
                        spinner.setAdapter(dataAdapter);

                        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                // Emptying the list makes the next updateList response repopulate
                                // it wholesale for the new department.
                                usuarios.clear();
                                Departamento departamento = departamentos.get(position);
                                // Stored so the periodic checker and the refresh button query the
                                // same department after restarts.
                                Departamento.setLastDepartment(spinner.getContext(), departamento.getIdDepartamento());
                                updateList(spinner.getContext(), departamento.getIdDepartamento());
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {

                            }
                        });

                        // Restores the last chosen department; setSelection fires onItemSelected,
                        // which loads its users. With no match, the spinner's default first item
                        // triggers the load instead.
                        for (int i=0;i<departamentos.size();i++){
                            if (departamentos.get(i).getIdDepartamento() == Departamento.retrieveLastDepartment(spinner.getContext())) {
                                spinner.setSelection(i);
                            }
                        }
                    }

                    @Override
                    public void onError(String msg) {
                        Log.e("DepartamentosListener", msg);
                    }
                });

    }

    private void updateList(@NonNull final Context context, final int idDepartamento) {

        Usuario.getUsuariosEmpresaByDepartamento(context, idDepartamento, new Usuario.GetUsersListener() {
            @Override
            public void onResponse(List<Usuario> usuariosRespuesta) {

                // Runs at most once: the outer while ends with an unconditional break, so it only
                // guards against an empty response. The inner loop removes the current user and
                // breaks at once, which avoids a ConcurrentModificationException from changing the
                // list it iterates.
                while (!usuariosRespuesta.isEmpty()) {
                    for (Usuario usuarioMio : usuariosRespuesta) {
                        // The logged-in user is taken out of the grid and, if reported as SINDATOS
                        // or APAGADO, is set back to DISPONIBLE on the server; the result of that
                        // call is ignored.
                        if (usuarioMio.getIdUsuario() == Usuario.retrieveUserID(context)) {
                            if (usuarioMio.getStatus() == Usuario.EstadoUsuario.SINDATOS || usuarioMio.getStatus() == Usuario.EstadoUsuario.APAGADO) {
                                Usuario.changeUserStatus(context, Usuario.EstadoUsuario.DISPONIBLE, "", new Usuario.ChangeUserStatusListener() {
                                    @Override
                                    public void onResponse() {

                                    }

                                    @Override
                                    public void onError(String msg) {

                                    }
                                });
                            }
                            usuariosRespuesta.remove(usuarioMio);
                            break;
                        }
                    }
                    break;
                }

                // On the first response (or after the spinner cleared the list) everything is
                // copied in and the whole adapter is refreshed; the merge below then finds every
                // user already present and changes nothing.
                if (usuarios.isEmpty()) {
                    usuarios.addAll(usuariosRespuesta);
                    adapter.notifyDataSetChanged();
                }

                // Merge step: users already shown are matched by ID and replaced only when their
                // status changed, so unchanged rows keep their position; new users are appended.
                for (Usuario usuarioR : usuariosRespuesta) {
                    boolean exist = false;

                    for (Usuario usuario : usuarios)
                        //Se actualiza la información en caso de que se este mostrando al que se de update
                        if (usuario.getIdUsuario() == usuarioR.getIdUsuario()) {
                            exist = true;
                            // Si ha cambiado el estado, se sustituye el usuario en la lista
                            if (!usuario.getStatus().equals(usuarioR.getStatus())) {
                                int index = usuarios.indexOf(usuario);
                                // The response object takes the old slot, so indexOf later finds
                                // it by identity or equals on the new object.
                                usuarios.set(index, usuarioR);
                                adapter.notifyItemChanged(index);
                            } else {
                                // Si se mantiene en estado Ocupado, se refresca su vista
                                if (usuarioR.getStatus() == Usuario.EstadoUsuario.OCUPADO) {
                                    adapter.notifyItemChanged(usuarios.indexOf(usuario));
                                }
                            }
                            break;
                        }
                    // Si el usuario no lo tenemos lo añadimos
                    if (!exist) {
                        usuarios.add(usuarioR);
                        adapter.notifyItemInserted(usuarios.size() - 1);
                    }
                }

                // Se borran los usuarios que ya no están en la respuesta
                for (Usuario usuario : new ArrayList<>(usuarios)) {
                    boolean isExiste = false;
                    for (Usuario usuarioR : usuariosRespuesta)
                        if (usuarioR.getIdUsuario() == usuario.getIdUsuario()) {
                            isExiste = true;
                            break;
                        }
                    if (!isExiste) {
                        adapter.notifyItemRemoved(usuarios.indexOf(usuario)); // El notify debe ir primero
                        usuarios.remove(usuario);
                    }
                }
            }

            @Override
            public void onError(String msg) {
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private Handler mHandler;

    void startRepeatingTask() {
        mStatusChecker.run();
    }

    void stopRepeatingTask() {
        // mHandler is only created in onViewCreated; this is called from onDestroyView, which
        // always follows onViewCreated.
        mHandler.removeCallbacks(mStatusChecker);
    }

    /**
     * Polls every 10 000 ms. The first run happens synchronously from startRepeatingTask, then it
     * reposts itself. It keeps running while the view exists; stopRepeatingTask in onDestroyView
     * is the only place that cancels it.
     */
    Runnable mStatusChecker = new Runnable() {
        @Override
        public void run() {
            // getContext() is null once the fragment is detached; the repost still happens, so
            // stopping relies on removeCallbacks.
            if (getContext() != null)
                updateList(getContext(), Departamento.retrieveLastDepartment(getContext()));
            mHandler.postDelayed(mStatusChecker, 10000);
        }
    };

    /**
     * Asks once for consent to share contacts. The answer is stored, so later launches skip the
     * dialog and upload directly only if consent was given. Casting the context to MainActivity
     * requires the fragment to be hosted there.
     */
    void requestPermission(@NonNull final Context context){

        if (Settings.retrieveAskAllowContacts(context)){
            android.app.AlertDialog.Builder alertDialog = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP?
                    new android.app.AlertDialog.Builder(context, android.R.style.Theme_Material_Dialog_Alert):
                    new android.app.AlertDialog.Builder(context);
            alertDialog.setMessage(getString(R.string.share_contacts_permission))
                    .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Settings.setAskAllowContacts(context, false);
                            Settings.setAllowContacts(context, true);
                            // Uploads only when READ_CONTACTS is already granted; otherwise the
                            // result comes back through onRequestPermissionsResult with
                            // PERMISSIONS_REQUEST_READ_CONTACTS.
                            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS)
                                    != PackageManager.PERMISSION_GRANTED) {
                                if (ActivityCompat.shouldShowRequestPermissionRationale((MainActivity)context,
                                        Manifest.permission.READ_CONTACTS)) {

                                    // Show our own UI to explain to the user why we need to read the contacts
                                    // before actually requesting the permission, which follows once it is closed.

                                    new AlertDialog.Builder(context).setTitle("Leer el registro de contactos")
                                            .setMessage("Necesitamos este permiso para registrar tus contactos")
                                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                @Override
                                                public void onDismiss(DialogInterface dialog) {
                                                    requestPermissions(
                                                            new String[]{Manifest.permission.READ_CONTACTS},
                                                            PERMISSIONS_REQUEST_READ_CONTACTS);
                                                }
                                            })
                                            .show();
                                } else {
                                    // Show the permission request
                                    requestPermissions(
                                            new String[]{Manifest.permission.READ_CONTACTS},
                                            PERMISSIONS_REQUEST_READ_CONTACTS);
                                }
                            } else  {
                                uploadContacts(context);
                            }
                        }
                    })
                    .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Settings.setAskAllowContacts(context, false);
                            Settings.setAllowContacts(context, false);
                        }
                    })
                    .show();
        } else if (Settings.retrieveAllowContacts(context)){
            uploadContacts(context);
        }
    }

    /**
     * The contact list is read on the calling thread; only the posting runs in the background
     * thread.
     */
    private void uploadContacts(@NonNull final Context context){
        final List<Contacto> contactos = Contacto.getSelfContactList(context);
        new Thread(){
            public void run(){
                int i=0;
                for (final Contacto contacto : contactos){
                    i++;
                    // Pauses one second after every 100 contacts to throttle requests; with 250
                    // contacts it sleeps at the 100th and the 200th.
                    if (i % 100 == 0){
                        try {
                            sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    Contacto.postContact(context, contacto, new Contacto.PostContactLisener() {
                        @Override
                        public void onResponse() {
                             System.out.println(">>ok");
                        }

                        @Override
                        public void onError(String msg) {
                            System.out.println(">>error " + msg);
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Receives the READ_CONTACTS result that requestPermission asks for through this fragment;
     * the request code is not checked.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (getContext() != null) {
            if (grantResults.length > 0 && grantResults[0] ==
                    PackageManager.PERMISSION_GRANTED) {
                uploadContacts(getContext());
            } else {
                new AlertDialog.Builder(getContext()).setTitle("Leer el registro de llamadas denegado")
                        .setMessage("Has denegado este permiso. No podrás registrar el historial desde la aplicación")
                        .show();
            }
        }
    }

    public boolean isGooglePlayServicesAvailable(Context context) {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int status = googleApiAvailability.isGooglePlayServicesAvailable(context);
        return status == ConnectionResult.SUCCESS;
    }

    // Verificar si la Play Store está instalada
    public static boolean isPlayStoreInstalled(Context context) {
        try {
            final PackageManager packageManager = context.getPackageManager();
            return (packageManager.getPackageInfo("com.android.vending", 0) != null);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
