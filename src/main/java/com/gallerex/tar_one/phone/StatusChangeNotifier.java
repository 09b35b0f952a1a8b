package com.gallerex.tar_one.phone;

import android.support.annotation.NonNull;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.support.PersistableBundleCompat;
import com.gallerex.tar_one.model.Usuario;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * One-off job that sends a status (in its extras) to the server once the network is up.
 */
public class StatusChangeNotifier extends Job {

    public static final String TAG = "job_notifier";
    static final String EXTRA_STATUS = "estado";
    /** Longest wait for the server; a transport error never reaches the listener, so it ends in this wait. */
    private static final long TIMEOUT_S = 30;
    /** Latest start when no network comes up; then the run finds the server unreachable and reschedules. */
    private static final long MAX_DELAY_MS = TimeUnit.MINUTES.toMillis(5);

    /**
     * Schedules sending status as soon as there is a network. android-job 1.2.6 rejects startNow()
     * (an exact job) with a network requirement, so the job gets a window that opens at once.
     */
    public static int schedule(Usuario.EstadoUsuario status) {
        PersistableBundleCompat extras = new PersistableBundleCompat();
        extras.putInt(EXTRA_STATUS, status.getIntValue());
        return new JobRequest.Builder(TAG)
                .setExecutionWindow(1, MAX_DELAY_MS)
                .setRequiredNetworkType(JobRequest.NetworkType.CONNECTED)
                .setExtras(extras)
                .build()
                .schedule();
    }

    /**
     * Runs on android-job's worker thread and waits there for the answer, which Volley delivers
     * on the main looper: SUCCESS when the server took it, FAILURE when it refused it,
     * RESCHEDULE when it could not be reached.
     */
    @NonNull
    @Override
    protected Result onRunJob(@NonNull Params params) {
        Usuario.EstadoUsuario status = Usuario.EstadoUsuario.valueOf(
                params.getExtras().getInt(EXTRA_STATUS, Usuario.EstadoUsuario.DISPONIBLE.getIntValue()));
        final CountDownLatch answered = new CountDownLatch(1);
        final AtomicReference<Result> result = new AtomicReference<>(Result.RESCHEDULE);
        Usuario.changeUserStatus(getContext(), status, "", new Usuario.ChangeUserStatusListener() {
            @Override
            public void onError(String mensaje) {
                result.set(Result.FAILURE);
                answered.countDown();
            }

            @Override
            public void onResponse() {
                result.set(Result.SUCCESS);
                answered.countDown();
            }
        });
        try {
            answered.await(TIMEOUT_S, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return result.get();
    }
}
