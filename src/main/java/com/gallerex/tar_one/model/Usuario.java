/*
 * Models a user or contact built from server JSON, and groups the static calls to the user
 * endpoints together with the SharedPreferences that hold the logged-in user's session. Each API
 * method resolves a URL from string resources, sends a params object through APIHelper, and turns
 * the Response into a call on its own listener interface. OK responses carry parsed data, and any
 * other code becomes "Error <code>". Eight of the ten API methods take the current user's ID from
 * retrieveUserID, so an ID must have been stored with setUserID for those requests to name a real
 * user. The EstadoUsuario enum maps the server's integer status codes to constants and display
 * strings, and toString uses it.
 */
package com.gallerex.tar_one.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.Toast;

import com.gallerex.tar_one.R;
import com.gallerex.tar_one.helpers.DateTimeHelper;
import com.gallerex.tar_one.network.APIHelper;
import com.gallerex.tar_one.network.ParamObjects.UserActivityPUTParams;
import com.gallerex.tar_one.network.ParamObjects.UserImagePUTParams;
import com.gallerex.tar_one.network.ParamObjects.UserLoginParams;
import com.gallerex.tar_one.network.ParamObjects.UserNamePUTParams;
import com.gallerex.tar_one.network.ParamObjects.UserStatusPUTParams;
import com.gallerex.tar_one.network.ParamObjects.UserStatusPhonePUTParams;
import com.gallerex.tar_one.network.Response;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Usuario de la app y contacto/elemento relacionado con el Usuario local
 */
public class Usuario {

    private int idUsuario;
    private int codigoEmpresa;
    private int idDepartment;
    private String name;
    private String phone;
    /**
     * Neither the constructor nor parse fills this field, so it stays null until setSettings is
     * called.
     */
    private Settings settings;
    /**
     * Not read from JSON; it stays false until setTransfers is called.
     */
    private boolean transfers;
    private EstadoUsuario status;
    private String fechaInicio;
    private String destino;
    /**
     * After construction this holds a full URL: url_base, a slash, then the image name from the
     * JSON.
     */
    private String imgPerfil;
    /**
     * Kept so that toString can resolve the localized status strings through
     * EstadoUsuario.stringValue.
     */
    private Context context;

    /**
     * Private, so instances come only from parse. The image name is prefixed with url_base and
     * "/", so an empty image name still yields url_base followed by "/".
     */
    private Usuario(Context context, int idUsuario, int codigoEmpresa, int idDepartment, String name, String phone, EstadoUsuario status, String fecha, String destino, String imgPerfil) {
        this.idUsuario = idUsuario;
        this.codigoEmpresa = codigoEmpresa;
        this.idDepartment = idDepartment;
        this.name = name;
        this.phone = phone;
        this.status = status;
        this.fechaInicio = fecha;
        this.destino = destino;
        this.imgPerfil = context.getString(R.string.url_base) + "/" + imgPerfil;
        this.context = context;
    }

    /**
     * Only id_usuario and id_empresa are required: getInt throws JSONException if either is absent
     * or not numeric. The other keys fall back to defaults. id_departamento becomes 0, nombre,
     * numero and imagen become empty strings, destino becomes "Desconocido", and estado becomes 2,
     * which EstadoUsuario.valueOf maps to DESCONOCIDO.
     */
    private static Usuario parse(JSONObject userJSON, Context context) throws JSONException {
        return new Usuario(
                context,
                userJSON.getInt("id_usuario"),
                userJSON.getInt("id_empresa"),
                userJSON.optInt("id_departamento"),
                userJSON.optString("nombre", ""),
                userJSON.optString("numero", ""),
                EstadoUsuario.valueOf(userJSON.optInt("estado", 2)),
                userJSON.optString("fecha_inicio", ""),
                userJSON.optString("destino", "Desconocido"),
                userJSON.optString("imagen"));
    }

    /**
     * An entry that fails to parse is logged and skipped instead of aborting the loop, so the
     * result can be shorter than the array. For example, a three-element array whose second object
     * lacks id_empresa yields two users, still in array order.
     */
    private static List<Usuario> usuariosList(@NonNull JSONArray usuariosJSON, Context context) {
        List<Usuario> usuarios = new ArrayList<>();
        for (int i = 0; i < usuariosJSON.length(); i++) {
            try {
                usuarios.add(parse(usuariosJSON.getJSONObject(i), context));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return usuarios;
    }

    /*
    /////////////////////////////////////////////
    ////////////////  API METHODS  //////////////
    /////////////////////////////////////////////
     */

    /**
     * Registra un usuario @POST
     *
     * @param callback   RegisterListener con las funciones onResponse y onError
     * @param userParams Objeto con los campos necesarios para el POST
     */
    public static void postUsuarioRegister(@NonNull final Context context, Object userParams, final RegisterListener callback) {
        // An APIException is logged and reported through callback.onError.
        try {
            APIHelper.POST(context, context.getString(R.string.url_usuario_register), userParams, new APIHelper.ResponseListener() {
                @Override
                public void onError(String mensaje) {
                    callback.onError(mensaje);
                }

                @Override
                public void onResponse(@NonNull Response response) {
                    // On success the id and token come from the response's datos object. optInt
                    // and optString give 0 and an empty string when a key is absent.
                    if (response.isOK()) {
                        callback.onResponse(response.getDatos().optInt("id"), response.getDatos().optString("token"));
                    } else if (response.getCodigo() == 435) {
                        // Status 435 gets a fixed message about the licence limit instead of the
                        // generic "Error <code>" text.
                        callback.onError("¡Error!. Se ha alcanzado el número máximo de licencias. Debe contratar más licencias");
                    } else
                        callback.onError("Error " + String.valueOf(response.getCodigo()));
                }
            });
        } catch (APIHelper.APIException e) {
            e.printStackTrace();
            callback.onError(e.getMessage());
        }
    }

    /**
     * @POST
     */
    public static void postUsuarioLogin(@NonNull Context context, UserLoginParams userParams, final LoginListener callback) {
        // Follows the same flow as postUsuarioRegister but has no special case for 435. Any non-OK
        // code is reported as "Error <code>", and a thrown APIException is logged and passed to
        // callback.onError.
        try {
            APIHelper.POST(context, context.getResources().getString(R.string.url_usuario_login), userParams, new APIHelper.ResponseListener() {
                @Override
                public void onError(String mensaje) {
                    callback.onError(mensaje);
                }

                @Override
                public void onResponse(@NonNull Response response) {
                    if (response.isOK()) {
                        callback.onResponse(response.getDatos().optInt("id"), response.getDatos().optString("token"));
                    } else
                        callback.onError("Error " + String.valueOf(response.getCodigo()));
                }
            });
        } catch (APIHelper.APIException e) {
            e.printStackTrace();
            callback.onError(e.getMessage());
        }
    }

    /**
     * Devuelve todos los usuarios del departamento especificado por idDepartamento
     * Llama a los callbacks getUsersListener.onResponse() y getUsersListener.onError()
     *
     * @param idDepartamento id del departamento por el que filtrar
     * @param callback       GetUsersListener
     */
    public static void getUsuariosEmpresaByDepartamento(@NonNull final Context context, int idDepartamento, final GetUsersListener callback) {

        // retrieveUserID returns 0 when no ID is stored, so 0 here means there is no session. In
        // that case only a Toast is shown and neither callback method runs, so a caller waiting on
        // the listener never gets an answer.
        int idUsuario = retrieveUserID(context);
        if (idUsuario != 0)
            try {
                // The user ID is formatted into the url_usuarios_empresa_departamento resource
                // string. The department ID goes to APIHelper.GET as the id_departamento key and
                // value.
                APIHelper.GET(context, context.getString(R.string.url_usuarios_empresa_departamento, idUsuario),
                        "id_departamento", String.valueOf(idDepartamento),
                        new APIHelper.ResponseListener() {
                            @Override
                            public void onError(String mensaje) {
                                callback.onError(mensaje);
                            }

                            @Override
                            public void onResponse(@NonNull Response response) {
                                // A non-OK response is reported through callback.onError.
                                if (response.isOK()) {
                                    JSONArray usuarios = response.getDatos().optJSONArray("usuarios");
                                    // Each parsed Usuario keeps this context, which its toString
                                    // later uses for status labels.
                                    callback.onResponse(Usuario.usuariosList(usuarios, context));
                                } else
                                    callback.onError("Error " + String.valueOf(response.getCodigo()));
                            }
                        });
            } catch (APIHelper.APIException e) {
                e.printStackTrace();
                callback.onError(e.getMessage());
            }
        else
            Toast.makeText(context, "El usuario no es correcto, vuelve a iniciar sesión", Toast.LENGTH_SHORT).show();
    }

    /**
     * Actualiza el estado del usuario logueado e invoca a dos callbacks, uno para respuesta satisfactoria y otro para el caso de que no lo sea
     *
     * @param callback callback
     */
    public static void changeUserStatus(@NonNull final Context context, EstadoUsuario status, String phone, final ChangeUserStatusListener callback) {
        try {
            // Only OCUPADO sends the phone, using UserStatusPhonePUTParams. Every other status
            // sends just the user ID and status code.
            if (status == EstadoUsuario.OCUPADO) {
                APIHelper.PUT(context,
                        context.getString(R.string.url_usuario_estado),
                        new UserStatusPhonePUTParams(Usuario.retrieveUserID(context), status.getIntValue(), phone),
                        new APIHelper.ResponseListener() {
                            @Override
                            public void onError(String mensaje) {
                                // In both branches, transport-level errors are shown only as a
                                // Toast and never reach callback. The callback hears only about
                                // non-OK responses and a thrown APIException.
                                Toast.makeText(context, mensaje, Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onResponse(@NonNull Response response) {
                                if (response.isOK())
                                    callback.onResponse();
                                else
                                    callback.onError("Error " + String.valueOf(response.getCodigo()));
                            }
                        });
            } else {
                // The server receives the numeric code from getIntValue: DISPONIBLE sends 1 and
                // APAGADO sends 4. The phone argument is not used in this branch.
                APIHelper.PUT(context,
                        context.getString(R.string.url_usuario_estado),
                        new UserStatusPUTParams(Usuario.retrieveUserID(context), status.getIntValue()),
                        new APIHelper.ResponseListener() {
                            @Override
                            public void onError(String mensaje) {
                                Toast.makeText(context, mensaje, Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onResponse(@NonNull Response response) {
                                if (response.isOK())
                                    callback.onResponse();
                                else
                                    callback.onError("Error " + String.valueOf(response.getCodigo()));
                            }
                        });
            }
        } catch (APIHelper.APIException e) {
            e.printStackTrace();
            callback.onError(e.getMessage());
        }
    }

    public static void getUserName(@NonNull final Context context, final GetUserNameListener listener) {
        try {
            // The stored user ID is sent as id_usuario. With no stored ID this is "0", because the
            // call does not check for a session first.
            APIHelper.GET(context, context.getString(R.string.url_get_user_name), "id_usuario", String.valueOf(Usuario.retrieveUserID(context)),
                    new APIHelper.ResponseListener() {
                        @Override
                        public void onError(String mensaje) {
                            listener.onError(mensaje);
                        }

                        @Override
                        public void onResponse(@NonNull Response response) {
                            if (response.isOK()) {
                                // A missing nombre reaches the listener as an empty string, not
                                // null.
                                String usuario = response.getDatos().optString("nombre", "");
                                listener.onResponse(usuario);
                            } else
                                listener.onError("Error " + String.valueOf(response.getCodigo()));
                        }
                    });
        } catch (APIHelper.APIException e) {
            e.printStackTrace();
            listener.onError(e.getMessage());
        }
    }

    public static void changeUserName(@NonNull final Context context, String nombre, final ChangeUserNameListener change) {
        try {
            // Sends the PUT to url_usuario_register, the same resource string that
            // postUsuarioRegister POSTs to. The body is a UserNamePUTParams holding the user ID
            // and the new name.
            APIHelper.PUT(context,
                    context.getString(R.string.url_usuario_register),
                    new UserNamePUTParams(Usuario.retrieveUserID(context), nombre),
                    new APIHelper.ResponseListener() {
                        @Override
                        public void onError(String mensaje) {
                            // As in changeUserStatus, transport errors only produce a Toast.
                            // change.onError is reached only for non-OK codes and for an
                            // APIException.
                            Toast.makeText(context, mensaje, Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onResponse(@NonNull Response response) {
                            if (response.isOK())
                                change.onResponse();
                            else
                                change.onError("Error " + String.valueOf(response.getCodigo()));
                        }
                    });
        } catch (APIHelper.APIException e) {
            e.printStackTrace();
            change.onError(e.getMessage());
        }
    }

    public static void changeUserImage(@NonNull final Context context, String base64Image, final ChangeUserImageListener change) {
        try {
            // base64Image goes into UserImagePUTParams unchanged, with no encoding or size check
            // here.
            APIHelper.PUT(context,
                    context.getString(R.string.url_usuario_imagen),
                    new UserImagePUTParams(Usuario.retrieveUserID(context), base64Image),
                    new APIHelper.ResponseListener() {
                        @Override
                        public void onError(String mensaje) {
                            Toast.makeText(context, mensaje, Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onResponse(@NonNull Response response) {
                            // The listener gets the "url" value from datos, or an empty string
                            // when it is absent. setUserImage is not called here, so the stored
                            // image stays the same unless the caller saves the new URL.
                            if (response.isOK())
                                change.onResponse(response.getDatos().optString("url"));
                            else
                                change.onError("Error " + String.valueOf(response.getCodigo()));
                        }
                    });
        } catch (APIHelper.APIException e) {
            e.printStackTrace();
            change.onError(e.getMessage());
        }
    }


    /**
     * Consulta si el usuario tiene activada la transferencia ("transferir" == 1)
     */
    public static void getTransferir(@NonNull final Context context, final GetTransferirListener listener) {
        try {
            APIHelper.GET(context, context.getString(R.string.url_get_user_transfer), "id_usuario", String.valueOf(Usuario.retrieveUserID(context)),
                    new APIHelper.ResponseListener() {
                        @Override
                        public void onError(String mensaje) {
                            listener.onError(mensaje);
                        }

                        @Override
                        public void onResponse(@NonNull Response response) {
                            if (response.isOK()) {
                                // Only an exact 1 counts as enabled. A missing key defaults to 0,
                                // and values such as 2 also give false.
                                Boolean transferir = response.getDatos().optInt("transferir", 0) == 1;
                                listener.onResponse(transferir);
                            } else
                                listener.onError("Error " + String.valueOf(response.getCodigo()));
                        }
                    });
        } catch (APIHelper.APIException e) {
            e.printStackTrace();
            listener.onError(e.getMessage());
        }
    }

    public static void getLlamadas(@NonNull final Context context, final GetLlamadasListener listener) {
        try {
            APIHelper.GET(context, context.getString(R.string.url_get_user_llamadas), "id_usuario", String.valueOf(Usuario.retrieveUserID(context)),
                    new APIHelper.ResponseListener() {
                        @Override
                        public void onError(String mensaje) {
                            listener.onError(mensaje);
                        }

                        @Override
                        public void onResponse(@NonNull Response response) {
                            if (response.isOK()) {
                                Boolean llamadas = response.getDatos().optInt("isllamadas", 0) == 1;
                                // fecha_historial defaults to an empty string. Whenever
                                // DateTimeHelper.stringToDate returns null, the listener receives
                                // 0 millis instead of a timestamp.
                                Date fechaHistorial = DateTimeHelper.stringToDate(response.getDatos().optString("fecha_historial", ""));
                                listener.onResponse(llamadas, fechaHistorial != null ? fechaHistorial.getTime() : 0);
                            } else
                                listener.onError("Error " + String.valueOf(response.getCodigo()));
                        }
                    });
        } catch (APIHelper.APIException e) {
            e.printStackTrace();
            listener.onError(e.getMessage());
        }
    }

    public static void putActividad(@NonNull final Context context, final PutActividadListener listener) {
        try {
            // Only the user ID is sent, wrapped in UserActivityPUTParams, and a successful reply
            // passes no data to the listener.
            APIHelper.PUT(context, context.getString(R.string.url_usuario_actividad), new UserActivityPUTParams(Usuario.retrieveUserID(context)),
                    new APIHelper.ResponseListener() {
                        @Override
                        public void onError(String mensaje) {
                            // Transport errors only produce a Toast here. listener.onError
                            // receives non-OK codes and APIException messages.
                            Toast.makeText(context, mensaje, Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onResponse(@NonNull Response response) {
                            if (response.isOK())
                                listener.onResponse();
                            else
                                listener.onError("Error " + String.valueOf(response.getCodigo()));
                        }
                    });
        } catch (APIHelper.APIException e) {
            e.printStackTrace();
            listener.onError(e.getMessage());
        }
    }

    /*
    /////////////////////////////////////////////
    //////////////  LISTENER CLASS  /////////////
    /////////////////////////////////////////////
     */

    public interface RegisterListener {
        /**
         * idUsuario and token come straight from the server's datos. The session helpers read them
         * back once they are stored with setUserID and setUserToken.
         */
        void onResponse(int idUsuario, String token);

        void onError(String mensaje);
    }

    public interface LoginListener {
        void onError(String mensaje);

        void onResponse(int idUsuario, String token);
    }

    public interface GetUsersListener {
        /**
         * The list can be empty or shorter than the server's array, because entries that cannot be
         * parsed are dropped.
         */
        void onResponse(List<Usuario> usuarios);

        void onError(String mensaje);
    }

    public interface ChangeUserStatusListener {
        void onError(String mensaje);

        void onResponse();
    }

    public interface GetUserNameListener {
        void onError(String mensaje);

        void onResponse(String usuario);
    }

    public interface ChangeUserNameListener {
        void onError(String mensaje);

        void onResponse();
    }

    public interface ChangeUserImageListener {
        void onError(String mensaje);

        void onResponse(String url);
    }

    public interface GetTransferirListener {
        void onError(String mensaje);

        /**
         * Although the parameter is a boxed Boolean, getTransferir always passes a non-null value,
         * true only when transferir == 1.
         */
        void onResponse(Boolean transferir);
    }

    public interface GetLlamadasListener {
        void onError(String mensaje);

        /**
         * millis is the history date as epoch milliseconds from Date.getTime, or 0 when no date
         * could be parsed.
         */
        void onResponse(Boolean llamadas, long millis);
    }

    public interface PutActividadListener {
        void onError(String mensaje);

        void onResponse();
    }

    /*
    /////////////////////////////////////////////
    ///////////////////  ENUM  //////////////////
    /////////////////////////////////////////////
     */

    public enum EstadoUsuario {
        /**
         * Declaration order does not follow the numeric codes, so ordinal() never equals intValue.
         * Lookups must use getIntValue or valueOf(int). DESCONOCIDO(2) also serves as the fallback
         * for unknown codes.
         */
        DESCONOCIDO(2),
        APAGADO(4),
        DISPONIBLE(1),
        OCUPADO(3),
        LLAMANDO(5),
        SINDATOS(6),
        SINCONEXION(7);

        /**
         * An enum constructor cannot put itself into a static map of its own type, so this table
         * is filled in the static block below, after every constant exists.
         */
        private static Map<Integer, EstadoUsuario> map = new HashMap<>();
        /**
         * The code that the server sends and expects in estado fields.
         */
        int intValue;

        EstadoUsuario(int i) {
            intValue = i;
        }

        static {
            for (EstadoUsuario estado : EstadoUsuario.values()) {
                map.put(estado.intValue, estado);
            }
        }

        /**
         * Overloads the generated valueOf(String) with a lookup by server code. Any unlisted code
         * falls back to DESCONOCIDO: 3 gives OCUPADO, while 0 or 8 give DESCONOCIDO.
         */
        public static EstadoUsuario valueOf(int estado) {
            return map.get(estado) != null ? map.get(estado) : DESCONOCIDO;
        }

        /**
         * Four states read localized resource strings, and SINCONEXION, SINDATOS and DESCONOCIDO
         * return fixed Spanish literals. A null estado makes the switch throw
         * NullPointerException, which toString catches.
         */
        public static String stringValue(EstadoUsuario estado, @NonNull Context context) {
            switch (estado) {
                case APAGADO:
                    return context.getString(R.string.contact_status_off);

                case SINCONEXION:
                    return "Sin conexión";

                case DISPONIBLE:
                    return context.getString(R.string.contact_status_available);

                case OCUPADO:
                    return context.getString(R.string.contact_status_busy);

                case LLAMANDO:
                    return context.getString(R.string.contact_status_dialing);

                case SINDATOS:
                    return "Sin datos";

                case DESCONOCIDO:
                    return "Desconocido";
            }
            // Every current constant returns inside the switch. This line satisfies the compiler
            // and would be reached only by a new constant added without a case.
            return "";
        }

        public int getIntValue() {
            return intValue;
        }


    }

    /*
    /////////////////////////////////////////////
    /////////////  ACCESS METHODS  //////////////
    /////////////////////////////////////////////
     */

    /**
     * Retorna de SharedPreferences el ID de Usuario
     */
    public static int retrieveUserID(@NonNull Context context) {
        // All session data lives in one private SharedPreferences file named by prefs_user. 0 is
        // returned when no ID has been stored, and isLoggedIn and getUsuariosEmpresaByDepartamento
        // treat 0 as no user.
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.prefs_user), Context.MODE_PRIVATE);
        return prefs.getInt(context.getString(R.string.prefs_user_id), 0);
    }

    /**
     * Escribe en SharedPreferences el ID de Usuario
     *
     * @param id      ID del usuario
     */
    public static void setUserID(@NonNull Context context, int id) {
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.prefs_user), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(context.getString(R.string.prefs_user_id), id);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a retrieveUserID call made right after this one already sees the new ID.
        editor.apply();
    }

    /**
     * Retorna el Token de Usuario
     *
     * @return Token de usuario
     */
    @Nullable
    public static String retrieveUserToken(@NonNull Context context) {
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.prefs_user), Context.MODE_PRIVATE);
        // When no token is stored, the token_error resource string is returned in place of a
        // token. isLoggedIn compares against that same value.
        return prefs.getString(context.getString(R.string.prefs_user_token), context.getString(R.string.token_error));
    }

    /**
     * Hay un usuario logado: ID guardado distinto de 0 y token distinto de token_error
     */
    public static boolean isLoggedIn(@NonNull Context context) {
        // Both checks must pass. A stored ID with no token, or a token with an ID of 0, counts as
        // logged out.
        return retrieveUserID(context) != 0 && !context.getString(R.string.token_error).equals(retrieveUserToken(context));
    }

    /**
     * Escribe en SharedPreferences el Token de Usuario
     */
    public static void setUserToken(@NonNull Context context, String token) {
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.prefs_user), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(context.getString(R.string.prefs_user_token), token);
        editor.apply();
    }

    /**
     * Retorna de SharedPreferences el Código de Empresa
     */
    public static int retrieveCodigoEmpresa(@NonNull Context context) {
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.prefs_user), Context.MODE_PRIVATE);
        // Returns 0 when no company code has been stored.
        return prefs.getInt(context.getString(R.string.prefs_codigo_empresa), 0);
    }

    /**
     * Escribe en SharedPreferences el Código de Empresa
     *
     * @param id      Código de Empresa del usuario
     */
    public static void setCodigoEmpresa(@NonNull Context context, int id) {
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.prefs_user), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(context.getString(R.string.prefs_codigo_empresa), id);
        editor.apply();
    }

    /**
     * Retorna de SharedPreferences la imagen de Usuario
     *
     * @return Imagen de usuario
     */
    public static String retrieveUserImage(@NonNull Context context) {
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.prefs_user), Context.MODE_PRIVATE);
        // Returns an empty string, not null, when no image has been stored.
        return prefs.getString(context.getString(R.string.prefs_user_imagen), "");
    }

    /**
     * Escribe en SharedPreferences la imagen de Usuario
     */
    public static void setUserImage(@NonNull Context context, String imagen) {
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.prefs_user), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(context.getString(R.string.prefs_user_imagen), imagen);
        editor.apply();
    }

    /**
     * Borra los datos relacionados con el usuario logado (ID, Token, Código de Empresa, imagen)
     */
    public static void logOutUser(@NonNull Context context) {
        // All four keys are removed in one editor with one apply, after which isLoggedIn is false
        // and retrieveUserID returns 0. Any other keys in the prefs_user file are left untouched.
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.prefs_user), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(context.getString(R.string.prefs_user_id));
        editor.remove(context.getString(R.string.prefs_user_token));
        editor.remove(context.getString(R.string.prefs_codigo_empresa));
        editor.remove(context.getString(R.string.prefs_user_imagen));
        editor.apply();
    }

    /*
    /////////////////////////////////////////////
    /////////////  GETS & SETS  /////////////////
    /////////////////////////////////////////////
     */

    public int getIdUsuario() {
        return idUsuario;
    }

    public void setIdUsuario(int idUsuario) {
        this.idUsuario = idUsuario;
    }

    public int getCodigoEmpresa() {
        return codigoEmpresa;
    }

    /**
     * Changes only this object. The static setCodigoEmpresa(Context, int) is the one that writes
     * to SharedPreferences.
     */
    public void setCodigoEmpresa(int codigoEmpresa) {
        this.codigoEmpresa = codigoEmpresa;
    }

    public void setIdDepartment(int idDepartment) {
        this.idDepartment = idDepartment;
    }

    public int getIdDepartment() {
        return idDepartment;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    /**
     * Null unless setSettings has been called, because parse never fills this field.
     */
    public Settings getSettings() {
        return settings;
    }

    public void setSettings(Settings settings) {
        this.settings = settings;
    }

    public boolean isTransfers() {
        return transfers;
    }

    public void setTransfers(boolean transfers) {
        this.transfers = transfers;
    }

    public EstadoUsuario getStatus() {
        return status;
    }

    public void setStatus(EstadoUsuario status) {
        this.status = status;
    }

    public String getFechaInicio() {
        return fechaInicio;
    }

    public void setFechaInicio(String fechaInicio) {
        this.fechaInicio = fechaInicio;
    }

    public String getDestino() {
        return destino;
    }

    public void setDestino(String destino) {
        this.destino = destino;
    }

    /**
     * Returns the full URL that the constructor built from url_base and the image name.
     */
    public String getImgPerfil() {
        return imgPerfil;
    }

    /**
     * Stores the value as given, without the url_base prefix that the constructor adds. Pass a
     * full URL if getImgPerfil should keep returning one.
     */
    public void setImgPerfil(String imgPerfil) {
        this.imgPerfil = imgPerfil;
    }

    /*
    /////////////////////////////////////////////
    /////////////  OVERRIDES  //////////////////
    /////////////////////////////////////////////
    */

    @Override
    public String toString() {
        // The text form of a user is its status label, not its name. A null status throws inside
        // stringValue and falls back to the APAGADO label.
        try {
            return Usuario.EstadoUsuario.stringValue(status, context);
        } catch (NullPointerException e) {
            e.printStackTrace();
            return Usuario.EstadoUsuario.stringValue(Usuario.EstadoUsuario.APAGADO, context);
        }
    }


}
