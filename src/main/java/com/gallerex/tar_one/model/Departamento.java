package com.gallerex.tar_one.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.gallerex.tar_one.R;
import com.gallerex.tar_one.network.APIHelper;
import com.gallerex.tar_one.network.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Departamento de una empresa
 */
public class Departamento {

    private int idDepartamento;
    private String nombre;

    public Departamento() {
        this(0, "");
    }

    public Departamento(int idDepartamento, String nombre) {
        this.idDepartamento = idDepartamento;
        this.nombre = nombre;
    }

    /**
     * Departamentos de la empresa: an OK answer gives the list, any other answer gives null (a
     * wrong company code), and a transport error goes to onError.
     */
    public static void getDepartamentosByID(@NonNull Context context, int idEmpresa, final DepartamentosListener callback) {
        try {
            APIHelper.GET(context, context.getString(R.string.url_departamentos), "id_empresa", String.valueOf(idEmpresa),
                    new APIHelper.ResponseListener() {
                        @Override
                        public void onError(String mensaje) {
                            callback.onError(mensaje);
                        }

                        @Override
                        public void onResponse(@NonNull Response response) {
                            if (!response.isOK()) {
                                callback.onResponse(null);
                                return;
                            }
                            List<Departamento> departamentos = new ArrayList<>();
                            JSONArray array = response.getDatos().optJSONArray("departamentos");
                            for (int i = 0; array != null && i < array.length(); i++) {
                                JSONObject json = array.optJSONObject(i);
                                departamentos.add(new Departamento(json.optInt("id_departamento"), json.optString("nombre", "")));
                            }
                            callback.onResponse(departamentos);
                        }
                    });
        } catch (APIHelper.APIException e) {
            e.printStackTrace();
            callback.onError(e.getMessage());
        }
    }

    /**
     * Escribe en SharedPreferences el último departamento seleccionado
     */
    public static void setLastDepartment(@NonNull Context context, int idDepartamento) {
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.prefs_user), Context.MODE_PRIVATE);
        prefs.edit().putInt(context.getString(R.string.prefs_last_department), idDepartamento).apply();
    }

    /**
     * Retorna de SharedPreferences el último departamento seleccionado, 0 si no hay ninguno
     */
    public static int retrieveLastDepartment(@NonNull Context context) {
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.prefs_user), Context.MODE_PRIVATE);
        return prefs.getInt(context.getString(R.string.prefs_last_department), 0);
    }

    public int getIdDepartamento() {
        return idDepartamento;
    }

    @Override
    public String toString() {
        return nombre;
    }

    public interface DepartamentosListener {
        void onError(String mensaje);

        /**
         * departamentos is null when the server does not know the company.
         */
        void onResponse(@Nullable List<Departamento> departamentos);
    }
}
