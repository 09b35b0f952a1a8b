/*
 * Hosts the app's fragments and sets up call tracking when the activity is created. onCreate
 * registers the job tags, sends the user to the overlay-permission screen on API 23+ and polls
 * until it is granted, requests the telephony permissions, starts DeadManSwitch and reports the
 * DISPONIBLE status. The receivers are registered in onCreate when READ_PHONE_STATE is already
 * held, or else in onRequestPermissionsResult once the dialog grants it. From then on, each call
 * phase sends a status change for a logged-in user, may start or stop WidgetService, and, when a
 * call ends, registers the calls through Llamada.
 */
package com.gallerex.tar_one;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobCreator;
import com.evernote.android.job.JobManager;
import com.gallerex.tar_one.model.Llamada;
import com.gallerex.tar_one.model.Usuario;
import com.gallerex.tar_one.phone.DeadManSwitch;
import com.gallerex.tar_one.phone.NewPhonecallReceiver;
import com.gallerex.tar_one.phone.ShutdownReceiver;
import com.gallerex.tar_one.phone.StatusChangeNotifier;
import com.gallerex.tar_one.phone.StatusCheckerJob;
import com.gallerex.tar_one.phone.WidgetService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MainActivity extends AppCompatActivity implements LaunchFragment.OnFragmentInteractionListener,
        LoginFragment.OnFragmentInteractionListener, RegisterFragment.OnFragmentInteractionListener,
        RegisterResultFragment.OnFragmentInteractionListener, CentralitaFragment.OnFragmentInteractionListener,
        AboutFragment.OnFragmentInteractionListener, SettingsFragment.OnFragmentInteractionListener {

    /**
     * Holds the ShutdownReceiver that registerReceiver creates; it stays null until
     * READ_PHONE_STATE is held.
     */
    BroadcastReceiver shutdownReceiver;
    /** The call receiver that registerReceiver creates with it. */
    BroadcastReceiver phonecallReceiver;
    /** Runs the overlay poll on the main looper; onDestroy stops it. */
    private final Handler handler = new Handler();
    /**
     * Request code passed with the overlay settings intent. onActivityResult does not branch on
     * it, so the grant is detected by the polling runnable instead.
     */
    public static int REQUEST_PERMISSION_SYSTEM_OVERLAY_RESULT = 3214;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity's theme must provide a support action bar, because the result is used
        // without a null check.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setCustomView(R.layout.titlebar);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        setContentView(R.layout.activity_main);

        // Maps job tags to job instances for the android-job library. An unknown tag returns null,
        // which tells the library that this creator cannot build that job.
        JobManager.create(this).addJobCreator(new JobCreator() {
            @Nullable
            @Override
            public Job create(@NonNull String tag) {
                switch (tag) {
                    case StatusCheckerJob.TAG:
                        return new StatusCheckerJob();
                    case StatusChangeNotifier.TAG:
                        return new StatusChangeNotifier();
                    default:
                        return null;
                }
            }
        });

        // Settings.canDrawOverlays exists only from API 23, and only from then must the overlay
        // permission be granted at runtime.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // Polls until the overlay permission is granted, then restarts the activity
            final Runnable overlayCheckRunnable = new Runnable() {
                @Override
                public void run() {
                    if (Settings.canDrawOverlays(MainActivity.this)) {
                        Intent intent = new Intent(MainActivity.this, MainActivity.class);
                        // CLEAR_TASK together with NEW_TASK replaces the current task with a fresh
                        // MainActivity. Its onCreate then finds the permission granted and skips
                        // the settings screen. The runnable stops rescheduling itself at this
                        // point.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    } else {
                        // Checks again every 1000 ms for as long as the permission is missing,
                        // even after the user leaves the settings screen without granting it,
                        // until the activity is destroyed.
                        handler.postDelayed(this, 1000);
                    }
                }
            };

            // The settings screen opens only when the permission is missing, and the first poll
            // runs one second after it opens.
            if (!Settings.canDrawOverlays(this)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, REQUEST_PERMISSION_SYSTEM_OVERLAY_RESULT);
                handler.postDelayed(overlayCheckRunnable, 1000);
            }
        }

        // Runs right after the settings screen is launched, so the runtime permission dialog and
        // the overlay screen can both be pending. Its answer arrives in
        // onRequestPermissionsResult; a READ_PHONE_STATE already held starts call tracking now.
        checkAndRequestPermissions(this);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
            registerReceiver();

        Intent serviceIntent;
        // From API 26 a service started from the background must be started with
        // startForegroundService, and that service must then call startForeground within the
        // platform's time limit.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            serviceIntent = new Intent(this, DeadManSwitch.class);
            this.startService(serviceIntent);
        } else {
            serviceIntent = new Intent(this, DeadManSwitch.class);
            this.startForegroundService(serviceIntent);
        }

        // Reports DISPONIBLE with an empty number when the activity is first created, whatever the
        // login state, unlike the receiver callbacks, which check the user ID and token first. A
        // recreation with saved state, such as a rotation during a call, leaves the status as it
        // is. Both listener methods are empty, so a failure has no visible effect.
        if (savedInstanceState == null) {
            Usuario.changeUserStatus(this, Usuario.EstadoUsuario.DISPONIBLE, "", new Usuario.ChangeUserStatusListener() {
                @Override
                public void onResponse() {

                }

                @Override
                public void onError(String s) {

                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Stops the overlay poll and unregisters the receivers that registerReceiver added, so that
     * neither outlives the activity.
     */
    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        if (shutdownReceiver != null) {
            unregisterReceiver(shutdownReceiver);
            unregisterReceiver(phonecallReceiver);
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Handles only the batch request made by checkAndRequestPermissions. An empty grantResults
        // array means the request was interrupted, and nothing is done.
        if (requestCode == MULTIPLE_PERMISSIONS_CODE  && grantResults.length > 0) {


            // permissions and grantResults are parallel arrays, indexed together. CALL_PHONE and
            // PROCESS_OUTGOING_CALLS match no case, so their results are ignored.
            for (int i = 0; i < permissions.length; i++) {
                switch (permissions[i]) {
                    case Manifest.permission.READ_PHONE_STATE:
                        if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                            // Call tracking starts here when READ_PHONE_STATE was missing at
                            // onCreate and the dialog grants it.
                            registerReceiver();
                        } else {

                            // The dialog has no buttons, so the user dismisses it with back or by
                            // tapping outside it.
                            new AlertDialog.Builder(this)
                                    .setTitle("Leer el estado del teléfono denegado")
                                    .setMessage("Has denegado este permiso. No podrás gestionar las llamadas desde la aplicación")
                                    .show();
                        }
                        break;
                    case Manifest.permission.READ_CALL_LOG:
                        if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                            Log.e("msg", "read granted");
                        } else {

                            new AlertDialog.Builder(this)
                                    .setTitle("Leer el registro de llamadas denegado")
                                    .setMessage("Has denegado este permiso. No podrás registrar el historial desde la aplicación")
                                    .show();
                        }
                        break;

                }

            }


        }
    }

    /**
     * Each call creates and registers new instances of both receivers on this activity, and keeps
     * them in fields for onDestroy to unregister.
     */
    private void registerReceiver() {
        IntentFilter shutdownFilter = new IntentFilter (Intent.ACTION_SHUTDOWN);
        shutdownReceiver = new ShutdownReceiver();
        this.registerReceiver(shutdownReceiver, shutdownFilter);
        // The NewPhonecallReceiver subclass turns each call phase into a status change. Every
        // callback first checks for a logged-in user with Usuario.isLoggedIn.
        phonecallReceiver = new NewPhonecallReceiver() {

        @Override
        protected void onIncomingCallReceived(final Context ctx, String number,
                Date start) {
            // An incoming call sets LLAMANDO with the caller's number, then asks getTransferir
            // whether to show the widget.
            if (Usuario.isLoggedIn(ctx)) {
                Usuario.changeUserStatus(ctx, Usuario.EstadoUsuario.LLAMANDO, number, new Usuario.ChangeUserStatusListener() {
                    @Override
                    public void onResponse() {

                    }

                    @Override
                    public void onError(String message) {

                    }
                });
                // Below API 23, overlays need no runtime grant, so the widget starts whenever
                // transferir is true. From API 23 it also needs canDrawOverlays. From API 26 the
                // service must be started with startForegroundService. Without the overlay grant
                // the status still changes, but the widget never starts.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {

                    Usuario.getTransferir(ctx, new Usuario.GetTransferirListener() {
                        @Override
                        public void onResponse(Boolean transferir) {
                            if (transferir) {
                                Intent widgetService = new Intent(ctx, WidgetService.class);
                                ctx.startService(widgetService);
                            }
                        }

                        @Override
                        public void onError(String message) {

                        }
                    });

                } else if (Settings.canDrawOverlays(ctx)) {

                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {

                        Usuario.getTransferir(ctx, new Usuario.GetTransferirListener() {
                            @Override
                            public void onResponse(Boolean transferir) {
                                if (transferir) {
                                    Intent widgetService = new Intent(ctx, WidgetService.class);
                                    ctx.startService(widgetService);
                                }
                            }

                            @Override
                            public void onError(String message) {

                            }
                        });
                    } else {

                        Usuario.getTransferir(ctx, new Usuario.GetTransferirListener() {
                            @Override
                            public void onResponse(Boolean transferir) {
                                if (transferir) {
                                    Intent widgetService = new Intent(ctx, WidgetService.class);
                                    ctx.startForegroundService(widgetService);
                                }
                            }

                            @Override
                            public void onError(String message) {

                            }
                        });
                    }
                }
            }
        }

        @Override
        protected void onIncomingCallAnswered(Context ctx, String number,
                Date start) {
            // Answering an incoming call moves the status from LLAMANDO to OCUPADO, still with the
            // caller's number.
            if (Usuario.isLoggedIn(ctx)) {
                Usuario.changeUserStatus(ctx, Usuario.EstadoUsuario.OCUPADO, number, new Usuario.ChangeUserStatusListener() {
                    @Override
                    public void onResponse() {

                    }

                    @Override
                    public void onError(String message) {

                    }
                });
            }
        }

        @Override
        protected void onIncomingCallEnded(Context ctx, String number,
                Date start, Date end) {
            // When the call ends, the status goes back to DISPONIBLE with an empty number, the
            // widget is stopped, the on-hold flag is cleared and the calls are registered, in that
            // order.
            if (Usuario.isLoggedIn(ctx)) {
                Usuario.changeUserStatus(ctx, Usuario.EstadoUsuario.DISPONIBLE, "", new Usuario.ChangeUserStatusListener() {
                    @Override
                    public void onResponse() {

                    }

                    @Override
                    public void onError(String message) {

                    }
                });
                Intent widgetService = new Intent(ctx, WidgetService.class);
                // Stopping a service that is not running has no effect, so this is harmless when
                // getTransferir returned false.
                ctx.stopService(widgetService);
                Llamada.setOnHold(ctx, false);
                Llamada.registerAllCalls(ctx);
            }

        }

        @Override
        protected void onOutgoingCallStarted(Context ctx, String number,
                Date start) {
            if (Usuario.isLoggedIn(ctx)) {


                // Outgoing calls go straight to OCUPADO, with no LLAMANDO phase. The widget is
                // then started under the same API-level and overlay rules as for incoming calls.
                Usuario.changeUserStatus(ctx, Usuario.EstadoUsuario.OCUPADO, number, new Usuario.ChangeUserStatusListener() {
                    @Override
                    public void onResponse() {

                    }

                    @Override
                    public void onError(String message) {

                    }
                });

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {

                    Usuario.getTransferir(ctx, new Usuario.GetTransferirListener() {
                        @Override
                        public void onResponse(Boolean transferir) {
                            if (transferir) {
                                Intent widgetService = new Intent(ctx, WidgetService.class);
                                ctx.startService(widgetService);
                            }

                        }

                        @Override
                        public void onError(String message) {

                        }
                    });

                } else {

                    if (Settings.canDrawOverlays(ctx)) {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {

                            Usuario.getTransferir(ctx, new Usuario.GetTransferirListener() {
                                @Override
                                public void onResponse(Boolean transferir) {
                                    if (transferir) {
                                        Intent widgetService = new Intent(ctx, WidgetService.class);
                                        ctx.startService(widgetService);
                                    }

                                }

                                @Override
                                public void onError(String message) {

                                }
                            });

                        } else {

                            Usuario.getTransferir(ctx, new Usuario.GetTransferirListener() {
                                @Override
                                public void onResponse(Boolean transferir) {
                                    if (transferir) {
                                        Intent widgetService = new Intent(ctx, WidgetService.class);
                                        ctx.startForegroundService(widgetService);
                                    }

                                }

                                @Override
                                public void onError(String message) {

                                }
                            });

                        }
                    }
                }
            }
        }

        @Override
        protected void onOutgoingCallEnded(Context ctx, String number,
                Date start, Date end) {
            // Same teardown as onIncomingCallEnded: DISPONIBLE, stop the widget, clear the on-hold
            // flag, register the calls.
            if (Usuario.isLoggedIn(ctx)) {
                Usuario.changeUserStatus(ctx, Usuario.EstadoUsuario.DISPONIBLE, "", new Usuario.ChangeUserStatusListener() {
                    @Override
                    public void onResponse() {

                    }

                    @Override
                    public void onError(String message) {

                    }
                });
                Intent widgetService = new Intent(ctx, WidgetService.class);
                ctx.stopService(widgetService);
                Llamada.setOnHold(ctx, false);
                Llamada.registerAllCalls(ctx);
            }
        }

        @Override
        protected void onMissedCall(Context ctx, String number, Date start) {
            if (Usuario.isLoggedIn(ctx)) {
                // A missed call resets the status and stops the widget like the other end cases,
                // but leaves the on-hold flag unchanged.
                Usuario.changeUserStatus(ctx, Usuario.EstadoUsuario.DISPONIBLE, "", new Usuario.ChangeUserStatusListener() {
                    @Override
                    public void onResponse() {

                    }

                    @Override
                    public void onError(String message) {

                    }
                });
                Intent widgetService = new Intent(ctx, WidgetService.class);
                ctx.stopService(widgetService);
                Llamada.registerAllCalls(ctx);
            }
        }

    };

    // ACTION_PHONE_STATE_CHANGED reports ringing, off-hook and idle transitions.
    // ACTION_NEW_OUTGOING_CALL reports dialled numbers and needs PROCESS_OUTGOING_CALLS.
    IntentFilter phoneFilter = new IntentFilter();
        phoneFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        phoneFilter.addAction(Intent.ACTION_NEW_OUTGOING_CALL);


        this.registerReceiver(phonecallReceiver, phoneFilter);

    }

    /**
     * Shared by requestPermissions and the check in onRequestPermissionsResult, so the two must
     * stay equal.
     */
    public static final int MULTIPLE_PERMISSIONS_CODE = 101;

    /**
     * Only passes to super. The overlay result is handled by the polling runnable.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onFragmentInteraction(Uri uri) {


    }

    /**
     * Check if the app has all the permissions granted or not
     * @return true if all permissions are granted
     */
    private boolean checkAndRequestPermissions(@NonNull Context context){
        // Checks the four telephony permissions and collects those not yet granted. If any are
        // missing, it asks for all of them in one request and returns false; otherwise it returns
        // true without showing anything. The context is cast to MainActivity, so it must be one.
        int readPhoneState = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE);
        int readCallLog = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG);
        int callPhone = ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE);
        int processOutgoingCalls = ContextCompat.checkSelfPermission(context, Manifest.permission.PROCESS_OUTGOING_CALLS);

        List<String> listPermissionsNeeded = new ArrayList<>();
        if (readPhoneState != PackageManager.PERMISSION_GRANTED){
            listPermissionsNeeded.add(Manifest.permission.READ_PHONE_STATE);
        }
        if (readCallLog != PackageManager.PERMISSION_GRANTED){
            listPermissionsNeeded.add(Manifest.permission.READ_CALL_LOG);
        }
        if (callPhone != PackageManager.PERMISSION_GRANTED){
            listPermissionsNeeded.add(Manifest.permission.CALL_PHONE);
        }
        if (processOutgoingCalls != PackageManager.PERMISSION_GRANTED){
            listPermissionsNeeded.add(Manifest.permission.PROCESS_OUTGOING_CALLS);
        }
        if (!listPermissionsNeeded.isEmpty()) {
            // The array is sized to the list, so toArray fills it directly. For example, with only
            // READ_CALL_LOG missing, a one-element array is requested.
            ActivityCompat.requestPermissions((MainActivity) context, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), MULTIPLE_PERMISSIONS_CODE);
            return false;
        }
        return true;
    }


}
