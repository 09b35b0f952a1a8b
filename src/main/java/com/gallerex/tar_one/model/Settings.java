package com.gallerex.tar_one.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import com.gallerex.tar_one.R;

/**
 * Ajustes de la app guardados en SharedPreferences
 */
public class Settings {

    private static SharedPreferences prefs(@NonNull Context context) {
        return context.getSharedPreferences(context.getString(R.string.prefs_user), Context.MODE_PRIVATE);
    }

    /**
     * Actualización automática de la centralita, activada hasta que el usuario la desactive
     */
    public static boolean retrieveAutoRefresh(@NonNull Context context) {
        return prefs(context).getBoolean(context.getString(R.string.prefs_auto_refresh), true);
    }

    public static void setAutoRefresh(@NonNull Context context, boolean autoRefresh) {
        prefs(context).edit().putBoolean(context.getString(R.string.prefs_auto_refresh), autoRefresh).apply();
    }

    /**
     * Si hay que preguntar al usuario si permite compartir sus contactos, true hasta que responda
     */
    public static boolean retrieveAskAllowContacts(@NonNull Context context) {
        return prefs(context).getBoolean(context.getString(R.string.prefs_ask_allow_contacts), true);
    }

    public static void setAskAllowContacts(@NonNull Context context, boolean ask) {
        prefs(context).edit().putBoolean(context.getString(R.string.prefs_ask_allow_contacts), ask).apply();
    }

    public static boolean retrieveAllowContacts(@NonNull Context context) {
        return prefs(context).getBoolean(context.getString(R.string.prefs_allow_contacts), false);
    }

    public static void setAllowContacts(@NonNull Context context, boolean allow) {
        prefs(context).edit().putBoolean(context.getString(R.string.prefs_allow_contacts), allow).apply();
    }
}
