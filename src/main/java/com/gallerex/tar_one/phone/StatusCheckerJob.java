package com.gallerex.tar_one.phone;

import android.content.Context;
import android.support.annotation.NonNull;
import android.telephony.TelephonyManager;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;
import com.gallerex.tar_one.model.Usuario;

/**
 * Periodic job that reads the phone's call state and hands the matching status to
 * StatusChangeNotifier, so the server's status is set right even when a broadcast was missed.
 * During a call it leaves the status as the call's broadcasts reported it.
 */
public class StatusCheckerJob extends Job {

    public static final String TAG = "job_status_checker";

    /** Schedules the periodic check; a later call replaces the scheduled one instead of adding another. */
    public static void runStatusChecker() {
        new JobRequest.Builder(TAG)
                .setPeriodic(JobRequest.MIN_INTERVAL, JobRequest.MIN_FLEX)
                .setUpdateCurrent(true)
                .build()
                .schedule();
    }

    @NonNull
    @Override
    protected Result onRunJob(@NonNull Params params) {
        Context context = getContext();
        if (!Usuario.isLoggedIn(context))
            return Result.SUCCESS;
        Usuario.EstadoUsuario status;
        switch (((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getCallState()) {
            case TelephonyManager.CALL_STATE_RINGING:
                status = Usuario.EstadoUsuario.LLAMANDO;
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                // The call's broadcasts reported OCUPADO with its number and start time; an OCUPADO
                // sent from here has no number and would erase them.
                return Result.SUCCESS;
            default:
                status = Usuario.EstadoUsuario.DISPONIBLE;
        }
        StatusChangeNotifier.schedule(status);
        return Result.SUCCESS;
    }
}
