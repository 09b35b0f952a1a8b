package com.gallerex.tar_one.model;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;

import com.gallerex.tar_one.R;
import com.gallerex.tar_one.network.APIHelper;
import com.gallerex.tar_one.network.ParamObjects.ContactPOSTParams;
import com.gallerex.tar_one.network.Response;

import java.util.ArrayList;
import java.util.List;

/**
 * Contacto de la agenda del teléfono
 */
public class Contacto {

    private String nombre;
    private String numero;

    public Contacto(String nombre, String numero) {
        this.nombre = nombre;
        this.numero = numero;
    }

    /**
     * Contactos de la agenda del teléfono, con su nombre y número; vacía sin READ_CONTACTS
     */
    @NonNull
    public static List<Contacto> getSelfContactList(@NonNull Context context) {
        List<Contacto> contactos = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
            return contactos;
        Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER},
                null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
        if (cursor != null) {
            while (cursor.moveToNext())
                contactos.add(new Contacto(cursor.getString(0), cursor.getString(1)));
            cursor.close();
        }
        return contactos;
    }

    /**
     * Registra un contacto del usuario logado @POST
     */
    public static void postContact(@NonNull Context context, Contacto contacto, final PostContactLisener callback) {
        try {
            APIHelper.POST(context, context.getString(R.string.url_contacto),
                    new ContactPOSTParams(Usuario.retrieveUserID(context), contacto.getNombre(), contacto.getNumero()),
                    new APIHelper.ResponseListener() {
                        @Override
                        public void onError(String mensaje) {
                            callback.onError(mensaje);
                        }

                        @Override
                        public void onResponse(@NonNull Response response) {
                            if (response.isOK())
                                callback.onResponse();
                            else
                                callback.onError("Error " + String.valueOf(response.getCodigo()));
                        }
                    });
        } catch (APIHelper.APIException e) {
            e.printStackTrace();
            callback.onError(e.getMessage());
        }
    }

    public String getNombre() {
        return nombre;
    }

    public String getNumero() {
        return numero;
    }

    public interface PostContactLisener {
        void onResponse();

        void onError(String mensaje);
    }
}
