package com.gallerex.tar_one.model;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.CallLog;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.gallerex.tar_one.R;
import com.gallerex.tar_one.network.APIHelper;
import com.gallerex.tar_one.network.ParamObjects.CallPOSTParams;
import com.gallerex.tar_one.network.Response;

/**
 * Llamadas del registro del teléfono que se envían al servidor
 */
public class Llamada {

    private static SharedPreferences prefs(@NonNull Context context) {
        return context.getSharedPreferences(context.getString(R.string.prefs_user), Context.MODE_PRIVATE);
    }

    /**
     * Marca si hay una llamada en espera
     */
    public static void setOnHold(@NonNull Context context, boolean onHold) {
        prefs(context).edit().putBoolean(context.getString(R.string.prefs_on_hold), onHold).apply();
    }

    /**
     * Fecha (epoch ms) de la última llamada registrada en el servidor
     */
    public static void setLastCallDate(@NonNull Context context, long date) {
        prefs(context).edit().putLong(context.getString(R.string.prefs_last_call_date), date).apply();
    }

    public static long retrieveLastCallDate(@NonNull Context context) {
        return prefs(context).getLong(context.getString(R.string.prefs_last_call_date), 0);
    }

    /**
     * When the server registers this user's calls, posts every call of the phone's call log newer
     * than both the stored last-call date and the server's history date, then stores the newest
     * date so that no call is posted twice.
     */
    public static void registerAllCalls(@NonNull final Context context) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED)
            return;
        Usuario.getLlamadas(context, new Usuario.GetLlamadasListener() {
            @Override
            public void onError(String mensaje) {
                Log.e("Llamada", mensaje);
            }

            @Override
            public void onResponse(Boolean llamadas, long millis) {
                if (llamadas)
                    postCallsSince(context, Math.max(retrieveLastCallDate(context), millis));
            }
        });
    }

    private static void postCallsSince(@NonNull Context context, long since) {
        Cursor cursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI,
                new String[]{CallLog.Calls.NUMBER, CallLog.Calls.TYPE, CallLog.Calls.DATE, CallLog.Calls.DURATION},
                null, null, CallLog.Calls.DATE + " ASC");
        if (cursor == null)
            return;
        long newest = since;
        while (cursor.moveToNext()) {
            long date = cursor.getLong(2);
            if (date <= since)
                continue;
            postCall(context, new CallPOSTParams(Usuario.retrieveUserID(context), cursor.getString(0), cursor.getInt(1), date, cursor.getLong(3)));
            newest = Math.max(newest, date);
        }
        cursor.close();
        setLastCallDate(context, newest);
    }

    private static void postCall(@NonNull Context context, CallPOSTParams llamada) {
        try {
            APIHelper.POST(context, context.getString(R.string.url_llamada), llamada, new APIHelper.ResponseListener() {
                @Override
                public void onError(String mensaje) {
                    Log.e("Llamada", mensaje);
                }

                @Override
                public void onResponse(@NonNull Response response) {
                    if (!response.isOK())
                        Log.e("Llamada", "Error " + response.getCodigo());
                }
            });
        } catch (APIHelper.APIException e) {
            e.printStackTrace();
        }
    }
}
