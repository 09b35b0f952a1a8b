/*
 * Sends status APAGADO for a logged-in user when the phone shuts down.
 */
package com.gallerex.tar_one.phone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.gallerex.tar_one.model.Usuario;

/**
 * Reports APAGADO for a logged-in user when the phone shuts down.
 */
public class ShutdownReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other broadcast action, or having no user logged in, sends nothing.
        if (!Intent.ACTION_SHUTDOWN.equals(intent.getAction()) || !Usuario.isLoggedIn(context))
            return;
        // Both callbacks are empty, so a failed report is neither retried nor logged.
        Usuario.changeUserStatus(context, Usuario.EstadoUsuario.APAGADO, "", new Usuario.ChangeUserStatusListener() {
            @Override
            public void onError(String mensaje) {
            }

            @Override
            public void onResponse() {
            }
        });
    }
}
