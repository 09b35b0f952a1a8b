/*
 * Holds the server's reply: parse reads codigo and datos from the JSON, and isOK compares codigo
 * with 200.
 */
package com.gallerex.tar_one.network;

import android.support.annotation.NonNull;

import org.json.JSONObject;

/**
 * The server's answer: {"codigo": int, "datos": {...}}.
 */
public class Response {

    public static final int CODIGO_OK = 200;

    private int codigo;
    private JSONObject datos;

    public Response(int codigo, JSONObject datos) {
        this.codigo = codigo;
        // A missing datos becomes an empty object, which lets getDatos promise a non-null result.
        this.datos = datos != null ? datos : new JSONObject();
    }

    static Response parse(@NonNull JSONObject json) {
        // optInt gives 0 for a missing or non-numeric codigo, and such a reply never counts as OK.
        return new Response(json.optInt("codigo", 0), json.optJSONObject("datos"));
    }

    public boolean isOK() {
        return codigo == CODIGO_OK;
    }

    public int getCodigo() {
        return codigo;
    }

    @NonNull
    public JSONObject getDatos() {
        return datos;
    }
}
