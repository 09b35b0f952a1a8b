/*
 * Builds MainActivity under Robolectric, waits for the screen the navigation host shows, and
 * drives it by setting texts and clicking views. Results are checked through toasts, stored user
 * data and the local server's records. The helpers cooperate: start builds the activity that shown
 * and current read; cards and texts flatten visible text into one string for whole-list
 * comparisons; send changes server data as another phone would. The contacts consent question is
 * off before each test unless a test turns it on.
 */
package com.gallerex.tar_one;

import static android.Manifest.permission.CALL_PHONE;
import static android.Manifest.permission.PROCESS_OUTGOING_CALLS;
import static android.Manifest.permission.READ_CALL_LOG;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.READ_CONTACTS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.MatrixCursor;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.gallerex.tar_one.model.Departamento;
import com.gallerex.tar_one.model.Settings;
import com.gallerex.tar_one.model.Usuario;
import com.gallerex.tar_one.phone.DeadManSwitch;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import androidx.navigation.fragment.NavHostFragment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/** The screens and the navigation between them, through MainActivity and the server stand-in. */
public class ScreensTest extends ServerTest {

    /**
     * Set by start. shown, current and the menu clicks all read this field, so start must run
     * before them in each test.
     */
    private MainActivity activity;

    /**
     * Runs before every test. The two contact-sharing tests set the question back on themselves.
     */
    @Before
    public void noConsentDialog() {
        Settings.setAskAllowContacts(context, false);
    }

    @Test
    public void launchOffersRegisterAndLogInOrGoesOnWhenLoggedIn() throws Exception {
        Fragment launch = start(LaunchFragment.class);
        assertEquals(View.VISIBLE, view(launch, R.id.btn_launch_register).getVisibility());
        assertEquals(View.VISIBLE, view(launch, R.id.btn_launch_login).getVisibility());
        // The mask is 0 only when DISPLAY_SHOW_TITLE is cleared on the action bar.
        assertEquals(0, activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_SHOW_TITLE); // title bar only
        login(1);
        // Once user 1 is stored, a newly built activity goes past the launch screen; start waits
        // until CentralitaFragment is the shown screen.
        start(CentralitaFragment.class);
    }

    @Test
    public void startAsksForOverlayAndPhonePermissionsStartsTheSwitchAndReportsAvailable() throws Exception {
        start(LaunchFragment.class);
        ShadowActivity shadow = shadowOf(activity);
        Intent started;
        // Takes started activities one by one until the one whose action asks for the overlay
        // permission.
        while (!android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals((started = shadow.getNextStartedActivity()).getAction()))
            assertNotNull(started);
        // The four phone permissions are asked for in one request, in this order.
        assertArrayEquals(new String[]{READ_PHONE_STATE, READ_CALL_LOG, CALL_PHONE, PROCESS_OUTGOING_CALLS},
                shadow.getLastRequestedPermission().requestedPermissions);
        assertEquals(DeadManSwitch.class.getName(), shadowOf((Application) context).getNextStartedService().getComponent().getClassName());
        // No one is logged in, so the status report goes out with id_usuario 0 and estado 1, and
        // the server logs it with a 404.
        waitFor(() -> server.log().contains("PUT /usuario/estado {\"estado\":1,\"id_usuario\":0} -> 404"));

        // Once the overlay is allowed, the next poll starts the activity afresh
        ShadowSettings.setCanDrawOverlays(true);
        // Advancing the main looper by one second lets the pending poll run and see that overlays
        // are now allowed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent restart = shadow.getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // The flags must be exactly NEW_TASK plus CLEAR_TASK, so the restart replaces the old task
        // instead of adding to it.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());
    }

    @Test
    public void registerDirectionsOpenTheResultScreen() throws Exception {
        click(start(LaunchFragment.class), R.id.btn_launch_register);
        NavHostFragment.findNavController(shown(RegisterFragment.class))
                .navigate(RegisterFragmentDirections.actionRegisterFragmentToRegisterResultFragment());
        shown(RegisterResultFragment.class);
    }

    @Test
    public void registerChecksTheCodeRegistersAndGoesOn() throws Exception {
        click(start(LaunchFragment.class), R.id.btn_launch_register);
        Fragment register = shown(RegisterFragment.class);
        Spinner spinner = (Spinner) view(register, R.id.spinner_department);
        // Code 4321 is rejected with a toast, and the name field and register button stay
        // INVISIBLE.
        type(register, R.id.txt_code, "4321");
        click(register, R.id.btn_check_code);
        waitFor(() -> "Código de empresa incorrecto".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.INVISIBLE, view(register, R.id.txt_name).getVisibility());
        assertEquals(View.INVISIBLE, view(register, R.id.btn_register).getVisibility());

        type(register, R.id.txt_code, "999"); // its only licence is taken
        click(register, R.id.btn_check_code);
        // Company 999 offers one department, but registering fails with the licence-limit toast
        // and the server never creates user 7.
        waitFor(() -> spinner.getAdapter() != null && spinner.getAdapter().getCount() == 1);
        type(register, R.id.txt_name, "Nuria");
        type(register, R.id.txt_phone, "600000009");
        click(register, R.id.btn_register);
        waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("¡Error!. Se ha alcanzado el número máximo de licencias"));
        assertNull(user(7));

        // The name and phone typed before are still in their fields, so only the code changes.
        // Registering with the first department, Ventas, selected stores id_departamento 1.
        type(register, R.id.txt_code, "1234");
        click(register, R.id.btn_check_code);
        waitFor(() -> spinner.getAdapter().getCount() == 2);
        assertEquals("Ventas", spinner.getAdapter().getItem(0).toString());
        assertEquals("Soporte", spinner.getAdapter().getItem(1).toString());
        assertEquals(View.VISIBLE, spinner.getVisibility());
        assertEquals(View.VISIBLE, view(register, R.id.txt_name).getVisibility());
        click(register, R.id.btn_register);

        Fragment result = shown(RegisterResultFragment.class);
        assertEquals("Nuria", user(7).get("nombre").getAsString());
        assertEquals(1234, user(7).get("id_empresa").getAsInt());
        assertEquals(1, user(7).get("id_departamento").getAsInt());
        // The app keeps the id 7 and company 1234 it registered with, and the same token the
        // server holds for user 7.
        assertEquals(7, Usuario.retrieveUserID(context));
        assertEquals(user(7).get("token").getAsString(), Usuario.retrieveUserToken(context));
        assertEquals(1234, Usuario.retrieveCodigoEmpresa(context));
        click(result, R.id.btn_register_result);
        shown(CentralitaFragment.class);
    }

    @Test
    public void logInStoresTheUserAndOpensTheSwitchboard() throws Exception {
        click(start(LaunchFragment.class), R.id.btn_launch_login);
        Fragment login = shown(LoginFragment.class);
        click(login, R.id.btn_login);
        // The empty-code toast is raised before any request, so it is checked without waiting.
        assertEquals(context.getString(R.string.login_no_code), ShadowToast.getTextOfLatestToast());

        type(login, R.id.txt_login_code, "1234");
        type(login, R.id.txt_login_phone, "600000999");
        click(login, R.id.btn_login);
        // Phone 600000999 is unknown to company 1234, so login fails and the stored user id stays
        // 0.
        waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("No se ha podido iniciar sesión"));
        assertEquals(0, Usuario.retrieveUserID(context));

        // Only the phone changes; the code 1234 typed before is reused.
        type(login, R.id.txt_login_phone, "600000001");
        click(login, R.id.btn_login);
        shown(CentralitaFragment.class);
        assertEquals(1, Usuario.retrieveUserID(context));
        assertEquals(user(1).get("token").getAsString(), Usuario.retrieveUserToken(context));
        assertEquals(1234, Usuario.retrieveCodigoEmpresa(context));
    }

    @Test
    public void switchboardShowsColleaguesAndFollowsTheServer() throws Exception {
        login(1);
        Fragment centralita = start(CentralitaFragment.class);
        RecyclerView list = (RecyclerView) view(centralita, R.id.recycler_contacts_centralita);
        // Ana (user 1) left out; Luis busy since 2020, so the time has hours
        waitFor(() -> cards(list).matches("Luis Ocupado Con: 911223344 \\d+:\\d\\d:\\d\\d "));

        // Another phone sets user 2 to estado 1. Moving the looper's clock ten seconds forward
        // lets a scheduled refresh fetch the change.
        send("PUT", "/usuario/estado", "{\"id_usuario\": 2, \"estado\": 1}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        waitFor(() -> cards(list).equals("Luis Disponible "));

        // A colleague who joins the department shows at the next poll
        send("POST", "/usuario", "{\"id_empresa\": 1234, \"nombre\": \"Nuria\", \"numero\": \"600000009\", \"transferir\": 1, \"id_departamento\": 1}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        waitFor(() -> cards(list).equals("Luis Disponible Nuria Disponible "));

        ((Spinner) view(centralita, R.id.spinner_departments)).setSelection(1);
        waitFor(() -> cards(list).equals("Marta Disponible Pedro Apagado Lucía Disponible "));
        assertEquals(2, Departamento.retrieveLastDepartment(context));
    }

    @Test
    public void switchboardSetsTheOwnUserBackToAvailable() throws Exception {
        login(4); // Pedro, APAGADO, in Soporte
        // Department 2 is stored first, so the switchboard opens on it.
        Departamento.setLastDepartment(context, 2);
        start(CentralitaFragment.class);
        waitFor(() -> user(4).get("estado").getAsInt() == 1); // the start's report
        // Another phone reports user 4 with estado 4. After ten more seconds on the looper, the
        // app has put estado 1 back.
        send("PUT", "/usuario/estado", "{\"id_usuario\": 4, \"estado\": 4}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        waitFor(() -> user(4).get("estado").getAsInt() == 1);
    }

    @Test
    public void contactsAreSharedOnceConsentedAndAllowed() throws Exception {
        // This test turns the consent question back on, which the @Before method had switched off.
        Settings.setAskAllowContacts(context, true);
        MatrixCursor rows = new MatrixCursor(new String[]{Phone.DISPLAY_NAME, Phone.NUMBER});
        rows.addRow(new Object[]{"Bea", "600111222"});
        provide(ContactsContract.AUTHORITY, rows);
        // Phone permissions granted before, so that the start's request does not hold up this one
        shadowOf((Application) context).grantPermissions(READ_PHONE_STATE, READ_CALL_LOG, CALL_PHONE, PROCESS_OUTGOING_CALLS);
        login(1);
        start(CentralitaFragment.class);
        // Accepting the consent dialog leads to a request for READ_CONTACTS alone.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{READ_CONTACTS}, request.requestedPermissions);
        shadowOf((Application) context).grantPermissions(READ_CONTACTS);
        // Robolectric does not answer permission requests, so the grant is delivered to the
        // activity by hand.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        waitFor(() -> user(1).getAsJsonArray("contactos").size() == 1);
        // One contact reaches the server, and the consent question is then switched off so it is
        // not asked again.
        assertFalse(Settings.retrieveAskAllowContacts(context));
    }

    @Test
    public void contactsPermissionDeniedBeforeIsAskedForAfterTheExplanation() throws Exception {
        Settings.setAskAllowContacts(context, true);
        shadowOf((Application) context).grantPermissions(READ_PHONE_STATE, READ_CALL_LOG, CALL_PHONE, PROCESS_OUTGOING_CALLS);
        // With the rationale flag set, READ_CONTACTS is requested only after the explanation
        // dialog is dismissed.
        shadowOf(context.getPackageManager()).setShouldShowRequestPermissionRationale(READ_CONTACTS, true);
        login(1);
        start(CentralitaFragment.class);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().dismiss(); // the explanation
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertNotNull(request);
        assertArrayEquals(new String[]{READ_CONTACTS}, request.requestedPermissions);
    }

    @Test
    public void switchboardWithoutTransfersExplainsWhy() throws Exception {
        login(2);
        Fragment centralita = start(CentralitaFragment.class);
        // For user 2 the screen shows the no-transfer text in place of the list and the actions
        // button, both left INVISIBLE.
        TextView noTransfer = (TextView) view(centralita, R.id.txt_no_transfer);
        waitFor(() -> noTransfer.getText().toString().equals(context.getString(R.string.txt_no_transfer)));
        assertEquals(View.INVISIBLE, view(centralita, R.id.recycler_contacts_centralita).getVisibility());
        assertEquals(View.INVISIBLE, view(centralita, R.id.fab_actions).getVisibility());
    }

    @Test
    public void switchboardWithoutAutoRefreshRefreshesByHand() throws Exception {
        // With auto-refresh off, the refresh button is visible and user 2's change shows only
        // after it is clicked.
        Settings.setAutoRefresh(context, false);
        login(1);
        Fragment centralita = start(CentralitaFragment.class);
        RecyclerView list = (RecyclerView) view(centralita, R.id.recycler_contacts_centralita);
        assertEquals(View.VISIBLE, view(centralita, R.id.fab_refresh).getVisibility());
        waitFor(() -> cards(list).startsWith("Luis Ocupado"));
        send("PUT", "/usuario/estado", "{\"id_usuario\": 2, \"estado\": 1}");
        click(centralita, R.id.fab_refresh);
        waitFor(() -> cards(list).equals("Luis Disponible "));
    }

    @Test
    public void actionsAndOptionsMenus() throws Exception {
        login(1);
        Fragment centralita = start(CentralitaFragment.class);
        ShadowActivity shadow = shadowOf(activity);
        View menu = view(centralita, R.id.menu_vertical);
        assertEquals(View.GONE, menu.getVisibility());
        // The actions button toggles the menu between GONE and VISIBLE on each click.
        click(centralita, R.id.fab_actions);
        assertEquals(View.VISIBLE, menu.getVisibility());
        click(centralita, R.id.fab_actions);
        assertEquals(View.GONE, menu.getVisibility());

        while (shadow.getNextStartedActivity() != null) ; // the overlay permission screen
        click(centralita, R.id.btn_multi);
        // Without CALL_PHONE, the button asks for that permission alone with request code 122 and
        // starts no call. After the grant, the same click starts ACTION_CALL to tel:3.
        assertEquals(122, shadow.getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[]{CALL_PHONE}, shadow.getLastRequestedPermission().requestedPermissions);
        assertNull(shadow.getNextStartedActivity());
        shadowOf((Application) context).grantPermissions(CALL_PHONE);
        click(centralita, R.id.btn_multi);
        Intent call = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:3", call.getDataString());
        click(centralita, R.id.btn_contacs);
        assertEquals(contactsActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

        // Menu item 6666 opens settings and 7777 opens the about screen. Back from either returns
        // to the switchboard.
        shadow.clickMenuItem(6666);
        shown(SettingsFragment.class);
        activity.onBackPressed();
        shown(CentralitaFragment.class);
        shadow.clickMenuItem(7777);
        assertEquals("Versión 1.0", ((TextView) view(shown(AboutFragment.class), R.id.txt_about_version)).getText().toString());
        activity.onBackPressed();
        shown(CentralitaFragment.class);

        // Item 8888 logs out: the launch screen shows, the stored id is 0 and the token is
        // "notoken".
        shadow.clickMenuItem(8888);
        shown(LaunchFragment.class);
        assertEquals(0, Usuario.retrieveUserID(context));
        assertEquals("notoken", Usuario.retrieveUserToken(context));
        activity.onBackPressed(); // nothing below the launch screen: the app closes
        assertTrue(activity.isFinishing());
    }

    @Test
    public void settingsShowAndSaveTheNameAndStoreTheSwitches() throws Exception {
        login(1);
        start(CentralitaFragment.class);
        shadowOf(activity).clickMenuItem(6666);
        Fragment settings = shown(SettingsFragment.class);
        TextView name = (TextView) view(settings, R.id.txt_settings_name);
        // The name field is filled from the server's record for user 1. Saving it updates that
        // record and shows a toast.
        waitFor(() -> name.getText().toString().equals("Ana"));
        name.setText("Ana María");
        click(settings, R.id.btn_save_name);
        waitFor(() -> "Nombre guardado".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Ana María", user(1).get("nombre").getAsString());

        Switch autoRefresh = (Switch) view(settings, R.id.switch_auto_refresh);
        Switch allowContacts = (Switch) view(settings, R.id.switch_allow_contacts);
        // Auto-refresh starts on and contact sharing starts off, and each click flips the stored
        // setting.
        assertTrue(autoRefresh.isChecked());
        assertFalse(allowContacts.isChecked());
        autoRefresh.performClick();
        allowContacts.performClick();
        assertFalse(Settings.retrieveAutoRefresh(context));
        assertTrue(Settings.retrieveAllowContacts(context));
    }

    @Test
    public void contactsScreenListsThePhonesContacts() {
        shadowOf((Application) context).grantPermissions(READ_CONTACTS);
        MatrixCursor rows = new MatrixCursor(new String[]{Phone.DISPLAY_NAME, Phone.NUMBER});
        rows.addRow(new Object[]{"Bea", "600111222"});
        rows.addRow(new Object[]{"Carlos", "600333444"});
        provide(ContactsContract.AUTHORITY, rows);

        // Each list row shows the contact's name and then its number, in the cursor's order.
        ListView list = Robolectric.buildActivity(contactsActivity.class).setup().get().findViewById(R.id.list_contacts);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Bea 600111222 ", texts(list.getAdapter().getView(0, null, list)));
        assertEquals("Carlos 600333444 ", texts(list.getAdapter().getView(1, null, list)));
    }

    /** Starts MainActivity and waits for the given screen. */
    private Fragment start(Class<? extends Fragment> screen) throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return shown(screen);
    }

    /** Waits until the navigation host shows a fragment of the class with its view, and gives it. */
    private Fragment shown(Class<? extends Fragment> screen) throws Exception {
        // Retries until both hold, because the navigation host creates the screen and its view
        // after the activity's setup returns.
        waitFor(() -> screen.isInstance(current()) && current().getView() != null);
        return current();
    }

    private Fragment current() {
        Fragment host = activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        // The shown screen is the host's child fragment, found in the child manager under the same
        // container id.
        return host.getChildFragmentManager().findFragmentById(R.id.nav_host_fragment);
    }

    private static View view(Fragment fragment, int id) {
        return fragment.getView().findViewById(id);
    }

    private static void click(Fragment fragment, int id) {
        // performClick returns true only when the view has a click listener, so clicking a view
        // with no handler fails the test.
        assertTrue(view(fragment, id).performClick());
    }

    private static void type(Fragment fragment, int id, String text) {
        ((TextView) view(fragment, id)).setText(text);
    }

    /** The shown texts of all the cards, in order. */
    private static String cards(RecyclerView list) {
        StringBuilder all = new StringBuilder();
        // Only the RecyclerView's attached children are read, so cards that are not laid out are
        // not included.
        for (int i = 0; i < list.getChildCount(); i++)
            all.append(texts(list.getChildAt(i)));
        return all.toString();
    }

    /** The texts of the visible TextViews in the view, each followed by a space. */
    private static String texts(View view) {
        // Views that are not VISIBLE add nothing, and neither do their children. Each visible
        // TextView adds its text and a space, so a card with Luis and Disponible gives "Luis
        // Disponible ".
        if (view.getVisibility() != View.VISIBLE)
            return "";
        if (view instanceof TextView)
            return ((TextView) view).getText() + " ";
        StringBuilder all = new StringBuilder();
        // A view that is neither a TextView nor a ViewGroup skips the loop and adds an empty
        // string.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            all.append(texts(((ViewGroup) view).getChildAt(i)));
        return all.toString();
    }

    /** A request to the server stand-in, as another phone would send it. */
    private static void send(String method, String path, String json) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:8089" + path).openConnection();
        connection.setRequestMethod(method);
        // setDoOutput is needed for the request to carry a body.
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        // getResponseCode sends the request and reads the status. Anything other than 200 fails
        // the test.
        assertEquals(200, connection.getResponseCode());
        connection.disconnect();
    }
}
