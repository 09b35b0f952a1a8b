/*
 * Drives Usuario, Llamada, APIHelper and CentralitaFragment against the local server. Each
 * callback is recorded as a string in answers, and a test waits until the expected count arrives
 * before asserting. Server-side effects are checked through user(n) records and the request log in
 * server.log().
 */
package com.gallerex.tar_one;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageInfo;
import android.database.MatrixCursor;
import android.provider.CallLog;
import android.support.annotation.NonNull;

import com.gallerex.tar_one.model.Llamada;
import com.gallerex.tar_one.model.Usuario;
import com.gallerex.tar_one.network.APIHelper;
import com.gallerex.tar_one.network.ParamObjects.UserRegisterParamsNoDepartment;
import com.gallerex.tar_one.network.Response;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * The rules of the network layer and the model that the jobs rest on, against the server
 * stand-in.
 */
public class ApiTest extends ServerTest {

    /**
     * Each callback appends one string, so after waiting for size n the newest answer is at index
     * n - 1.
     */
    private final List<String> answers = new ArrayList<>();

    /**
     * Records errors as "error <message>" and replies as "codigo <code>", so a test can tell the
     * two apart by prefix.
     */
    private APIHelper.ResponseListener recorder() {
        return new APIHelper.ResponseListener() {
            @Override
            public void onError(String mensaje) {
                answers.add("error " + mensaje);
            }

            @Override
            public void onResponse(@NonNull Response response) {
                answers.add("codigo " + response.getCodigo());
            }
        };
    }

    @Test
    public void registerReportsTheServersCodeAndTransportFailures() throws Exception {
        Usuario.RegisterListener listener = new Usuario.RegisterListener() {
            @Override
            public void onResponse(int idUsuario, String token) {
                answers.add("ok " + idUsuario);
            }

            @Override
            public void onError(String mensaje) {
                answers.add(mensaje);
            }
        };
        // Company code 4321 is not accepted, and the listener's onError gets the text "Error 404"
        // instead of an id and token.
        Usuario.postUsuarioRegister(context, new UserRegisterParamsNoDepartment("4321", "Eva", "600", false), listener);
        waitFor(() -> answers.size() == 1);
        assertEquals("Error 404", answers.get(0));

        // With the server stopped the request fails in transport. The test only requires that the
        // answer is not an "ok".
        server.stop();
        Usuario.postUsuarioRegister(context, new UserRegisterParamsNoDepartment("1234", "Eva", "600", false), listener);
        waitFor(() -> answers.size() == 2);
        assertFalse(answers.get(1).startsWith("ok"));
    }

    @Test
    public void imageIsStoredAndAnAnswerThatIsNotJsonIsAnError() throws Exception {
        // The image goes up for logged-in user 1. The reply's URL and the server's stored imagen
        // are both imagenes/1.png.
        login(1);
        Usuario.changeUserImage(context, "iVBORw0KGgo=", new Usuario.ChangeUserImageListener() {
            @Override
            public void onError(String mensaje) {
                answers.add(mensaje);
            }

            @Override
            public void onResponse(String url) {
                answers.add(url);
            }
        });
        waitFor(() -> answers.size() == 1);
        assertEquals("imagenes/1.png", answers.get(0));
        assertEquals("imagenes/1.png", user(1).get("imagen").getAsString());

        // The image itself is served as PNG bytes, not as a JSON answer
        APIHelper.GET(context, "/imagenes/1.png", "v", "1", recorder());
        waitFor(() -> answers.size() == 2);
        assertTrue(answers.get(1).startsWith("error"));
    }

    @Test
    public void colleaguesNeedAStoredUser() throws Exception {
        // Nothing is logged in here, so the call shows the toast and returns. Neither listener
        // method runs, and no request reaches the server.
        Usuario.getUsuariosEmpresaByDepartamento(context, 1, new Usuario.GetUsersListener() {
            @Override
            public void onResponse(List<Usuario> usuarios) {
                answers.add("users");
            }

            @Override
            public void onError(String mensaje) {
                answers.add(mensaje);
            }
        });
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("El usuario no es correcto, vuelve a iniciar sesión", ShadowToast.getTextOfLatestToast());
        assertTrue(answers.isEmpty());
        assertTrue(server.log().isEmpty());
    }

    @Test
    public void callsArePostedOnlyWhenNewerThanTheServersHistoryAndWhenTheServerWantsThem() throws Exception {
        // Reading the call log needs READ_CALL_LOG. The cursor's rows are then served under the
        // CallLog authority.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALL_LOG);
        MatrixCursor cursor = new MatrixCursor(new String[]{CallLog.Calls.NUMBER, CallLog.Calls.TYPE, CallLog.Calls.DATE, CallLog.Calls.DURATION});
        cursor.addRow(new Object[]{"911000001", CallLog.Calls.OUTGOING_TYPE, 1546300800000L, 30}); // 2019
        cursor.addRow(new Object[]{"911000002", CallLog.Calls.INCOMING_TYPE, 1609459200000L, 45}); // 2021
        provide(CallLog.AUTHORITY, cursor);

        // User 1's history on the server starts in 2020, the stored last-call date is unset
        login(1);
        // Only the 2021 call is newer than user 1's history, so exactly one call is posted and the
        // stored last-call date becomes its date, 1609459200000.
        Llamada.registerAllCalls(context);
        waitFor(() -> Llamada.retrieveLastCallDate(context) == 1609459200000L && user(1).getAsJsonArray("llamadas").size() == 1);
        assertEquals("911000002", user(1).getAsJsonArray("llamadas").get(0).getAsJsonObject().get("numero").getAsString());

        // User 3's calls are not registered by the server
        login(3);
        // Setting the stored date back to 0 makes both calls candidates again for user 3.
        Llamada.setLastCallDate(context, 0);
        Llamada.registerAllCalls(context);
        // After the third logged request, the sleep and the idle of the main looper let any late
        // reply be handled before the check that user 3 still has no calls.
        waitFor(() -> server.log().size() == 3);
        Thread.sleep(200);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0, user(3).getAsJsonArray("llamadas").size());
    }

    @Test
    public void playStoreAndServicesAreDetected() {
        // Robolectric's package manager starts with no com.android.vending package, so both checks
        // are false until it is installed below.
        assertFalse(CentralitaFragment.isPlayStoreInstalled(context));
        assertFalse(new CentralitaFragment().isGooglePlayServicesAvailable(context));
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        shadowOf(context.getPackageManager()).installPackage(store);
        assertTrue(CentralitaFragment.isPlayStoreInstalled(context));
    }
}
