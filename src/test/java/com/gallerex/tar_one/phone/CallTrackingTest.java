/*
 * Runs call tracking end to end under Robolectric and checks each outcome on the stub server. Each
 * test logs a user in through the base class, launches or builds the component under test, then
 * feeds telephony broadcasts through phone(), which idles the main looper so the receivers run at
 * once. The server answers on other threads, so each check reads its user record or counts request
 * lines in its log inside waitFor or after settle, never right after a broadcast. startApp must
 * come before the broadcasts so that the launch's own status request is already logged and its
 * started services are cleared.
 */
package com.gallerex.tar_one.phone;

import static android.Manifest.permission.CALL_PHONE;
import static android.Manifest.permission.PROCESS_OUTGOING_CALLS;
import static android.Manifest.permission.READ_CALL_LOG;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.MatrixCursor;
import android.os.Looper;
import android.provider.CallLog;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.v14.PlatformAlarmServiceExact;
import com.gallerex.tar_one.MainActivity;
import com.gallerex.tar_one.ServerTest;
import com.gallerex.tar_one.model.Llamada;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;
import java.util.Set;

/**
 * Call tracking as the app runs it: MainActivity's receivers fed with the phone's broadcasts,
 * the services and the background jobs, each checked on the server stand-in.
 */
public class CallTrackingTest extends ServerTest {

    /**
     * Used as the incoming number, as the outgoing number and as the destino the server is
     * expected to hold.
     */
    private static final String NUMBER = "612345678";

    /** A later launch: a logged-in user who granted every permission before, and MainActivity up. */
    private void startApp(int id) throws Exception {
        // Permissions are granted before the activity is built, so it finds them already granted;
        // firstLaunchTracksCallsOnceTheDialogGrantsPhoneState covers the opposite case.
        login(id);
        app().grantPermissions(READ_PHONE_STATE, READ_CALL_LOG, CALL_PHONE, PROCESS_OUTGOING_CALLS);
        ShadowSettings.setCanDrawOverlays(true);
        Robolectric.buildActivity(MainActivity.class).setup();
        // onCreate's DISPONIBLE must land before the call's statuses
        waitFor(() -> count("PUT /usuario/estado") >= 1);
        // Drops services the launch started, so peekNextStartedService later sees only those
        // started by the call broadcasts; the assertNull in missedCallGoesBackToAvailable depends
        // on this.
        app().clearStartedServices();
    }

    private ShadowApplication app() {
        return shadowOf((Application) context);
    }

    /**
     * A null number leaves the extra out, as for IDLE and for an outgoing OFFHOOK, whose number
     * comes from the NEW_OUTGOING_CALL broadcast instead.
     */
    private void phone(String state, String number) {
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state);
        if (number != null)
            intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
        context.sendBroadcast(intent);
        // Idling the main looper delivers the broadcast to the registered receivers before phone
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads the server's current record on every call, so waitFor can poll it.
     */
    private int estado(int id) {
        return user(id).get("estado").getAsInt();
    }

    private long count(String prefix) {
        // A prefix such as "PUT /usuario/estado" matches every such request whatever its body or
        // reply, since log lines look like "PUT /usuario/estado {...} -> 200".
        return server.log().stream().filter(l -> l.startsWith(prefix)).count();
    }

    /** Lets answers still on the way arrive. */
    private static void settle() throws Exception {
        // A fixed wait, used where a test asserts that nothing more happened, which waitFor cannot
        // prove.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void incomingCallIsReportedAndShowsTheWidget() throws Exception {
        startApp(1);
        phone(TelephonyManager.EXTRA_STATE_RINGING, NUMBER);
        waitFor(() -> estado(1) == 5);
        // Ana may transfer calls: the widget starts
        waitFor(() -> app().peekNextStartedService() != null);
        assertEquals(WidgetService.class.getName(), app().getNextStartedService().getComponent().getClassName());

        phone(TelephonyManager.EXTRA_STATE_OFFHOOK, NUMBER);
        waitFor(() -> estado(1) == 3);
        assertEquals(NUMBER, user(1).get("destino").getAsString());

        // The widget itself: a view over the other apps that brings MainActivity back
        ShadowWindowManagerImpl windows = Shadow.extract(context.getSystemService(Context.WINDOW_SERVICE));
        // Views already attached, such as the activity's window, are counted first so the widget's
        // view is found at index shown.
        int shown = windows.getViews().size();
        ServiceController<WidgetService> widget = Robolectric.buildService(WidgetService.class).create().startCommand(0, 1);
        assertNotNull(shadowOf(widget.get()).getLastForegroundNotification());
        List<View> views = windows.getViews();
        assertEquals(shown + 1, views.size());
        View button = views.get(shown);
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, ((WindowManager.LayoutParams) button.getLayoutParams()).type);
        // Cleared so the next started activity is the one the click opens.
        app().clearNextStartedActivities();
        button.performClick();
        Intent opened = app().getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
        widget.destroy();
        // Destroying the service must take its overlay view off the window manager again.
        assertEquals(shown, windows.getViews().size());

        phone(TelephonyManager.EXTRA_STATE_IDLE, null);
        waitFor(() -> estado(1) == 1);
        assertEquals(WidgetService.class.getName(), app().getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void outgoingCallIsReportedAndNewCallsRegistered() throws Exception {
        startApp(1);
        long now = System.currentTimeMillis();
        // Stored date is one hour back; the first row below is two hours back (now - 7,200,000 <
        // now - 3,600,000) and must be skipped, the second is at now and must be posted.
        Llamada.setLastCallDate(context, now - 3_600_000);
        // The phone's call log: one call older than the stored date, one newer
        MatrixCursor calls = new MatrixCursor(new String[]{CallLog.Calls.NUMBER, CallLog.Calls.TYPE, CallLog.Calls.DATE, CallLog.Calls.DURATION});
        calls.addRow(new Object[]{"600111222", CallLog.Calls.INCOMING_TYPE, now - 7_200_000, 30L});
        calls.addRow(new Object[]{NUMBER, CallLog.Calls.OUTGOING_TYPE, now, 42L});
        // Rows returns this cursor, rewound to before its first row, for every query on the call
        // log.
        provide(CallLog.AUTHORITY, calls);

        // The OFFHOOK below carries no number, yet destino must be NUMBER, so the number from this
        // broadcast has to be kept until the call goes off hook.
        context.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, NUMBER));
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        waitFor(() -> estado(1) == 3);
        assertEquals(NUMBER, user(1).get("destino").getAsString());

        phone(TelephonyManager.EXTRA_STATE_IDLE, null);
        // Waits for both because the status and the posted calls arrive in separate requests.
        waitFor(() -> estado(1) == 1 && user(1).getAsJsonArray("llamadas").size() > 0);
        // Lets any further posts arrive, so a duplicate post would fail the size check.
        settle();
        // Only the call newer than the stored date was posted, and its date is stored now
        JsonArray posted = user(1).getAsJsonArray("llamadas");
        assertEquals(1, posted.size());
        assertEquals(NUMBER, posted.get(0).getAsJsonObject().get("numero").getAsString());
        assertEquals(now, posted.get(0).getAsJsonObject().get("fecha").getAsLong());
        // The stored date has moved to the newest posted call's date.
        assertEquals(now, Llamada.retrieveLastCallDate(context));
    }

    @Test
    public void missedCallGoesBackToAvailable() throws Exception {
        startApp(2);
        phone(TelephonyManager.EXTRA_STATE_RINGING, NUMBER);
        waitFor(() -> estado(2) == 5);
        settle(); // the transfer flag's answer
        phone(TelephonyManager.EXTRA_STATE_IDLE, null);
        waitFor(() -> estado(2) == 1);
        // A service that never starts cannot be waited for, so the check comes after a fixed
        // settle.
        settle();
        // Luis may not transfer calls: no widget
        assertNull(app().peekNextStartedService());
    }

    @Test
    public void firstLaunchTracksCallsOnceTheDialogGrantsPhoneState() throws Exception {
        // No permissions are granted here, unlike startApp.
        login(1);
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The launch reports its status even without phone permissions.
        waitFor(() -> count("PUT /usuario/estado") >= 1);
        phone(TelephonyManager.EXTRA_STATE_RINGING, NUMBER);
        settle();
        // Still one status request: with READ_PHONE_STATE not granted, ringing reports nothing.
        assertEquals(1, count("PUT /usuario/estado"));
        phone(TelephonyManager.EXTRA_STATE_IDLE, null);

        // The platform's answer to the permission dialog
        app().grantPermissions(READ_PHONE_STATE);
        // Robolectric shows no dialog, so the result is delivered by hand, after grantPermissions
        // so that permission checks agree with the result array.
        activity.onRequestPermissionsResult(MainActivity.MULTIPLE_PERMISSIONS_CODE,
                new String[]{READ_PHONE_STATE}, new int[]{PERMISSION_GRANTED});
        phone(TelephonyManager.EXTRA_STATE_RINGING, NUMBER);
        waitFor(() -> estado(1) == 5);
    }

    @Test
    public void shutdownReportsOff() throws Exception {
        startApp(1);
        // Checks the exact logged request, body and 200 reply included, rather than the stored
        // status, which the existing comment says does not stay at the reported value.
        context.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        // The report itself: the switchboard on screen sets its own user back from APAGADO
        waitFor(() -> server.log().contains("PUT /usuario/estado {\"estado\":4,\"id_usuario\":1} -> 200"));
    }

    @Test
    public void deadManSwitchBeatsInTheForeground() throws Exception {
        login(1);
        // Only login is needed; the service runs without MainActivity.
        ServiceController<DeadManSwitch> service = Robolectric.buildService(DeadManSwitch.class).create().startCommand(0, 1);
        // The first beat is sent at start, which fills ultima_actividad.
        waitFor(() -> !user(1).get("ultima_actividad").getAsString().isEmpty());
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());

        // Advancing the looper clock by one period must bring exactly one more beat, two in all.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DeadManSwitch.BEAT_MS));
        waitFor(() -> count("PUT /usuario/actividad") == 2);
        service.destroy();
        // After destroy, a further period must add no beat, so the count stays at 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DeadManSwitch.BEAT_MS));
        settle();
        assertEquals(2, count("PUT /usuario/actividad"));
    }

    @Test
    public void statusCheckerKeepsTheCallAndSetsAnIdlePhoneAvailable() throws Exception {
        startApp(1);
        phone(TelephonyManager.EXTRA_STATE_RINGING, NUMBER);
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK, NUMBER);
        waitFor(() -> estado(1) == 3);
        settle();
        // Snapshot of the record the call produced, compared field by field after the checker
        // runs.
        JsonObject call = user(1);

        // Scheduling twice must still leave a single request under the tag.
        StatusCheckerJob.runStatusChecker();
        StatusCheckerJob.runStatusChecker();
        Set<JobRequest> checkers = JobManager.instance().getAllJobRequestsForTag(StatusCheckerJob.TAG);
        assertEquals(1, checkers.size());
        JobRequest checker = checkers.iterator().next();
        assertTrue(checker.isPeriodic());

        // During the call the checker leaves the number and start time that the call reported
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // The checker must see a call in progress.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        runJob(checker.getJobId());
        waitFor(() -> JobManager.instance().getAllJobResults().get(checker.getJobId()) != null);
        // Runs any notifier jobs the checker queued, so a status they sent would show on the
        // server; equal fields prove nothing changed them.
        for (JobRequest sent : JobManager.instance().getAllJobRequestsForTag(StatusChangeNotifier.TAG))
            runJob(sent.getJobId());
        settle();
        for (String field : new String[]{"estado", "destino", "fecha_inicio"})
            assertEquals(call.get(field), user(1).get(field));

        // The phone is idle: the checker schedules DISPONIBLE, which the notifier sends. android-job
        // skips a periodic job that finished less than 2 s ago.
        Thread.sleep(2100);
        // Now the checker must see an idle phone.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        runJob(checker.getJobId());
        waitFor(() -> JobManager.instance().getAllJobRequestsForTag(StatusChangeNotifier.TAG).size() == 1);
        JobRequest notifier = JobManager.instance().getAllJobRequestsForTag(StatusChangeNotifier.TAG).iterator().next();
        // The notifier waits for a network, and default 0 makes a missing status extra fail the
        // check.
        assertEquals(JobRequest.NetworkType.CONNECTED, notifier.requiredNetworkType());
        assertEquals(1, notifier.getExtras().getInt(StatusChangeNotifier.EXTRA_STATUS, 0));

        runJob(notifier.getJobId());
        waitFor(() -> JobManager.instance().getAllJobResults().get(notifier.getJobId()) != null);
        // A successful send leaves the server's status at 1.
        assertEquals(Job.Result.SUCCESS, JobManager.instance().getAllJobResults().get(notifier.getJobId()));
        assertEquals(1, estado(1));
    }

    /** Runs a stored job as android-job does when its time comes, on its worker thread. */
    private void runJob(int jobId) {
        // The job runs on android-job's worker thread, not here, which is why callers wait on
        // getAllJobResults.
        Robolectric.buildService(PlatformAlarmServiceExact.class,
                PlatformAlarmServiceExact.createIntent(context, jobId, null)).create().startCommand(0, 1);
    }
}
