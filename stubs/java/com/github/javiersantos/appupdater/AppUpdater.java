/*
 * Stand-in for the AppUpdater library (not served by any registry here), with only the members
 * the app calls. From JSON it fetches the URL on a background thread, reads latestVersion (and
 * url, releaseNotes) and, when that is newer than the installed versionName, shows a dialog on
 * the main thread. The store listing (GOOGLE_PLAY) cannot be read here: it finds no update.
 * Any failure shows nothing. Only the DIALOG display is supported.
 */
package com.github.javiersantos.appupdater;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.github.javiersantos.appupdater.enums.Display;
import com.github.javiersantos.appupdater.enums.UpdateFrom;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AppUpdater {
    private final Context context;
    private Display display = Display.DIALOG;
    private UpdateFrom updateFrom = UpdateFrom.GOOGLE_PLAY;
    /**
     * The default button texts are fixed Spanish strings in this stub, whereas the library takes
     * them from its own translated string resources.
     */
    private String jsonUrl, dismiss = "Cerrar", doNotShowAgain = "No volver a mostrar";
    private boolean cancelable = true;

    public AppUpdater(Context context) { this.context = context; }

    public AppUpdater setDisplay(Display display) { this.display = display; return this; }

    public AppUpdater setCancelable(boolean cancelable) { this.cancelable = cancelable; return this; }

    public AppUpdater setButtonDismiss(String text) { dismiss = text; return this; }

    public AppUpdater setButtonDoNotShowAgain(String text) { doNotShowAgain = text; return this; }

    public AppUpdater setUpdateFrom(UpdateFrom updateFrom) { this.updateFrom = updateFrom; return this; }

    public AppUpdater setUpdateJSON(String url) { jsonUrl = url; return this; }

    public void start() {
        if (updateFrom != UpdateFrom.JSON || jsonUrl == null || display != Display.DIALOG
                || context.getSharedPreferences("appupdater", Context.MODE_PRIVATE).getBoolean("skip", false))
            return;
        Thread thread = new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(jsonUrl).openConnection();
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream()) {
                    byte[] chunk = new byte[4096];
                    for (int n; (n = in.read(chunk)) > 0; ) body.write(chunk, 0, n);
                } finally {
                    connection.disconnect();
                }
                JSONObject json = new JSONObject(body.toString("UTF-8"));
                String latest = json.getString("latestVersion"), url = json.optString("url"), notes = json.optString("releaseNotes");
                if (isNewer(latest, context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName))
                    new Handler(Looper.getMainLooper()).post(() -> showDialog(latest, url, notes));
            } catch (Exception e) {
                // No update information: nothing is shown
            }
        }, "AppUpdater");
        thread.setDaemon(true);
        thread.start();
    }

    /** Compares dotted versions number by number: 1.10 is newer than 1.9. */
    private static boolean isNewer(String latest, String installed) {
        String[] a = latest.trim().split("\\."), b = installed.trim().split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? Integer.parseInt(a[i].replaceAll("\\D", "0")) : 0;
            int y = i < b.length ? Integer.parseInt(b[i].replaceAll("\\D", "0")) : 0;
            if (x != y)
                return x > y;
        }
        return false;
    }

    private void showDialog(String version, String url, String notes) {
        if (context instanceof Activity && ((Activity) context).isFinishing())
            return;
        // The title, message and update button text are fixed Spanish strings in this stub,
        // whereas the library builds them from its translated string resources and has setters
        // that let the app replace them.
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle("Actualización disponible")
                .setMessage("Hay una nueva versión disponible (" + version + ")." + (notes.isEmpty() ? "" : "\n\n" + notes))
                .setCancelable(cancelable)
                .setPositiveButton("Actualizar", (dialog, which) -> {
                    if (!url.isEmpty())
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                });
        if (dismiss != null && !dismiss.isEmpty())
            builder.setNegativeButton(dismiss, null);
        if (doNotShowAgain != null && !doNotShowAgain.isEmpty())
            builder.setNeutralButton(doNotShowAgain, (dialog, which) -> context
                    .getSharedPreferences("appupdater", Context.MODE_PRIVATE).edit().putBoolean("skip", true).apply());
        builder.show();
    }
}
