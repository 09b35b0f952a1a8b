package com.gallerex.tar_one.phone;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.gallerex.tar_one.MainActivity;
import com.gallerex.tar_one.R;
import com.gallerex.tar_one.model.Usuario;

/**
 * Foreground service that tells the server the phone is still alive: a heartbeat
 * (Usuario.putActividad) at once and then every BEAT_MS while a user is logged in, until the
 * service is destroyed.
 */
public class DeadManSwitch extends Service {

    static final String CHANNEL_ID = "centralita";
    static final long BEAT_MS = 60 * 1000;
    private static final int NOTIFICATION_ID = 1;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable beat = new Runnable() {
        @Override
        public void run() {
            if (Usuario.isLoggedIn(DeadManSwitch.this))
                Usuario.putActividad(DeadManSwitch.this, new Usuario.PutActividadListener() {
                    @Override
                    public void onError(String mensaje) {
                        Log.e("DeadManSwitch", mensaje);
                    }

                    @Override
                    public void onResponse() {
                    }
                });
            handler.postDelayed(this, BEAT_MS);
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, notification(this, getString(R.string.notification_running)));
        // A repeated start restarts the beat instead of adding a second one
        handler.removeCallbacks(beat);
        beat.run();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(beat);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * The ongoing notification of the app's foreground services (its channel is made on API 26+);
     * tapping it brings MainActivity to the front.
     */
    static Notification notification(Context context, String text) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        Intent open = new Intent(context, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_check)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(text)
                .setContentIntent(PendingIntent.getActivity(context, 0, open, flags))
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build();
    }
}
