/*
 * Request bodies that Gson writes as JSON under the keys in their annotations, one class per kind
 * of request. Subclasses add keys to their parent's, and Gson also writes inherited fields, so a
 * subclass's body carries all of them. For example, UserStatusPhonePUTParams gives id_usuario,
 * estado and numero. Fields are package-private and set only in the constructors, and no class has
 * getters, so a body cannot be changed after it is built.
 */
package com.gallerex.tar_one.network;

import com.google.gson.annotations.SerializedName;

/**
 * Bodies of the POST and PUT requests; APIHelper turns them into JSON with Gson, under the
 * server's keys.
 */
public class ParamObjects {

    /**
     * Registration body with four keys: id_empresa, nombre, numero and transferir. transferir is a
     * primitive boolean, so Gson always writes it, false included.
     */
    public static class UserRegisterParamsNoDepartment {
        /**
         * The wire key comes from the annotation, not the field name, so renaming a Java field
         * leaves the JSON unchanged. Changing an annotation changes what the server receives.
         */
        @SerializedName("id_empresa")
        String codigoEmpresa;
        @SerializedName("nombre")
        String nombre;
        @SerializedName("numero")
        String numero;
        @SerializedName("transferir")
        boolean transferir;

        public UserRegisterParamsNoDepartment(String codigoEmpresa, String nombre, String numero, boolean transferir) {
            this.codigoEmpresa = codigoEmpresa;
            this.nombre = nombre;
            this.numero = numero;
            this.transferir = transferir;
        }
    }

    /**
     * The same registration body with id_departamento added, so it has five keys.
     */
    public static class UserRegisterParams extends UserRegisterParamsNoDepartment {
        @SerializedName("id_departamento")
        String idDepartamento;

        public UserRegisterParams(String codigoEmpresa, String nombre, String numero, boolean transferir, String idDepartamento) {
            super(codigoEmpresa, nombre, numero, transferir);
            this.idDepartamento = idDepartamento;
        }
    }

    /**
     * Login carries only the company code and the phone number, with no name, department or token.
     */
    public static class UserLoginParams {
        @SerializedName("id_empresa")
        String codigoEmpresa;
        @SerializedName("numero")
        String numero;

        public UserLoginParams(String codigoEmpresa, String numero) {
            this.codigoEmpresa = codigoEmpresa;
            this.numero = numero;
        }
    }

    /**
     * Gives id_usuario, an int that is always written, to every body below that extends it. On its
     * own the body is just that id.
     */
    public static class UserActivityPUTParams {
        @SerializedName("id_usuario")
        int idUsuario;

        public UserActivityPUTParams(int idUsuario) {
            this.idUsuario = idUsuario;
        }
    }

    public static class UserNamePUTParams extends UserActivityPUTParams {
        @SerializedName("nombre")
        String nombre;

        public UserNamePUTParams(int idUsuario, String nombre) {
            super(idUsuario);
            this.nombre = nombre;
        }
    }

    public static class UserImagePUTParams extends UserActivityPUTParams {
        @SerializedName("imagen")
        String imagen;

        public UserImagePUTParams(int idUsuario, String imagen) {
            super(idUsuario);
            this.imagen = imagen;
        }
    }

    /**
     * estado is sent as a plain int. UserStatusPhonePUTParams adds numero to it.
     */
    public static class UserStatusPUTParams extends UserActivityPUTParams {
        @SerializedName("estado")
        int estado;

        public UserStatusPUTParams(int idUsuario, int estado) {
            super(idUsuario);
            this.estado = estado;
        }
    }

    public static class UserStatusPhonePUTParams extends UserStatusPUTParams {
        @SerializedName("numero")
        String numero;

        public UserStatusPhonePUTParams(int idUsuario, int estado, String numero) {
            super(idUsuario, estado);
            this.numero = numero;
        }
    }

    /**
     * Reuses id_usuario from the PUT base class, so the contact body is id_usuario, nombre and
     * numero.
     */
    public static class ContactPOSTParams extends UserActivityPUTParams {
        @SerializedName("nombre")
        String nombre;
        @SerializedName("numero")
        String numero;

        public ContactPOSTParams(int idUsuario, String nombre, String numero) {
            super(idUsuario);
            this.nombre = nombre;
            this.numero = numero;
        }
    }

    /**
     * Call body: id_usuario plus numero, an int tipo and two long values, fecha and duracion. All
     * are primitives except numero, so only numero can be left out when it is null.
     */
    public static class CallPOSTParams extends UserActivityPUTParams {
        @SerializedName("numero")
        String numero;
        @SerializedName("tipo")
        int tipo;
        @SerializedName("fecha")
        long fecha;
        @SerializedName("duracion")
        long duracion;

        public CallPOSTParams(int idUsuario, String numero, int tipo, long fecha, long duracion) {
            super(idUsuario);
            this.numero = numero;
            this.tipo = tipo;
            this.fecha = fecha;
            this.duracion = duracion;
        }
    }
}
