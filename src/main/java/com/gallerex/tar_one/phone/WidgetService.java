/*
 * Runs while in the foreground and floats a TextView button over other apps. The view lives in
 * widget, so repeated starts add it only once and onDestroy removes it. If the window manager
 * refuses the view, the service stops itself and no button is shown.
 */
package com.gallerex.tar_one.phone;

import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.gallerex.tar_one.MainActivity;
import com.gallerex.tar_one.R;

/**
 * Foreground service that shows, during a call, a small button over the other apps; tapping it
 * brings MainActivity (the switchboard, to transfer the call) to the front. The button goes
 * away when the service is destroyed.
 */
public class WidgetService extends Service {

    /**
     * ID 2 differs from DeadManSwitch's ID 1, so the two services' notifications can show at the
     * same time. Both use the notification built by DeadManSwitch.notification.
     */
    private static final int NOTIFICATION_ID = 2;
    private View widget;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, DeadManSwitch.notification(this, getString(R.string.notification_widget)));
        // A repeated start keeps the existing button instead of stacking a second one.
        if (widget == null)
            addWidget();
        // If the process is killed, the service is not recreated until something starts it again.
        return START_NOT_STICKY;
    }

    @SuppressWarnings("deprecation")
    private void addWidget() {
        TextView view = new TextView(this);
        view.setText(R.string.app_name);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
        // pad is 8 dp converted to pixels. At density 2.0 it is 16 px, which gives 32 px side
        // padding, 16 px top and bottom padding, and a 160 px offset from the top.
        int pad = (int) (8 * getResources().getDisplayMetrics().density);
        view.setPadding(2 * pad, pad, 2 * pad, pad);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(WidgetService.this, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
            }
        });
        // API 26 and above only accept TYPE_APPLICATION_OVERLAY for an app's overlay windows.
        // Older versions use TYPE_PHONE.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        // FLAG_NOT_FOCUSABLE keeps key input with the app underneath, so the button does not take
        // focus from the call screen.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.END;
        params.y = 10 * pad;
        try {
            windowManager().addView(view, params);
            // widget is set only after addView succeeds, so onDestroy tries to remove only a view
            // that was actually added.
            widget = view;
        } catch (RuntimeException e) {
            // No overlay permission (BadTokenException or SecurityException): nothing to show
            Log.e("WidgetService", "overlay not allowed", e);
            // stopSelf leads to onDestroy, and widget is still null there, so no removeView is
            // attempted.
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        if (widget != null) {
            windowManager().removeView(widget);
            widget = null;
        }
        super.onDestroy();
    }

    private WindowManager windowManager() {
        return (WindowManager) getSystemService(WINDOW_SERVICE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
