package com.gallerex.tar_one.network;

import android.content.Context;
import android.support.annotation.NonNull;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.gallerex.tar_one.R;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;

/**
 * Talks to the company's server. Each URL is a url_* string resource joined to url_base; the
 * JSON answer becomes a Response, delivered on the main thread.
 */
public class APIHelper {

    private static RequestQueue requestQueue;
    private static final Gson gson = new Gson();

    /**
     * GET with one query parameter.
     */
    public static void GET(@NonNull Context context, String url, String paramName, String paramValue, final ResponseListener listener) throws APIException {
        try {
            String query = "?" + URLEncoder.encode(paramName, "UTF-8") + "=" + URLEncoder.encode(paramValue, "UTF-8");
            send(context, Request.Method.GET, url + query, null, listener);
        } catch (UnsupportedEncodingException e) {
            throw new APIException(e);
        }
    }

    /**
     * POST with the parameter object as its JSON body.
     */
    public static void POST(@NonNull Context context, String url, Object params, final ResponseListener listener) throws APIException {
        send(context, Request.Method.POST, url, toJson(params), listener);
    }

    /**
     * PUT with the parameter object as its JSON body.
     */
    public static void PUT(@NonNull Context context, String url, Object params, final ResponseListener listener) throws APIException {
        send(context, Request.Method.PUT, url, toJson(params), listener);
    }

    private static String toJson(Object params) throws APIException {
        try {
            return gson.toJson(params);
        } catch (RuntimeException e) {
            throw new APIException(e);
        }
    }

    private static synchronized RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            // Built here rather than by Volley.newRequestQueue, whose Apache HTTP fallback the
            // platform no longer has
            requestQueue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()));
            requestQueue.start();
        }
        return requestQueue;
    }

    private static void send(Context context, int method, String url, final String body, final ResponseListener listener) {
        StringRequest request = new StringRequest(method, context.getString(R.string.url_base) + url,
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String answer) {
                        Response response;
                        try {
                            response = Response.parse(new JSONObject(answer));
                        } catch (JSONException e) {
                            listener.onError("Respuesta no válida del servidor");
                            return;
                        }
                        listener.onResponse(response);
                    }
                },
                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        listener.onError(error.getMessage() != null ? error.getMessage() : "No se ha podido conectar con el servidor");
                    }
                }) {
            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                return body == null ? null : body.getBytes(Charset.forName("UTF-8"));
            }
        };
        request.setShouldCache(false);
        getRequestQueue().add(request);
    }

    public interface ResponseListener {
        void onError(String mensaje);

        void onResponse(@NonNull Response response);
    }

    /**
     * Thrown when a request can't be built.
     */
    public static class APIException extends Exception {
        public APIException(Throwable cause) {
            super(cause);
        }
    }
}
