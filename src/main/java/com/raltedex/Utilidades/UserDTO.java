/*
 * Carries the ten session strings of one user between screens. The public constructor fills them
 * by position, writeToParcel writes them in field order, and the Parcel constructor reads them
 * back through CREATOR in that same order. Only four of the values have getters.
 */
package com.raltedex.Utilidades;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The logged-in user, passed between screens as the "user_key" Intent extra. The ten values follow
 * the column order of the Session table (see UsuarioBd).
 */
public class UserDTO implements Parcelable {

    private String usuario;
    private String foto;
    private String primerNombre;
    private String apellidos;
    private String identificacion;
    private String telefono;
    private String correo;
    private String nombreUsuario;
    private String tipo;
    private String idioma;

    /**
     * Arguments are positional and all String, so swapping two at a call site still compiles and
     * silently mislabels the values; the tests build users with empty strings in the slots they
     * don't check.
     */
    public UserDTO(String usuario, String foto, String primerNombre, String apellidos, String identificacion,
                   String telefono, String correo, String nombreUsuario, String tipo, String idioma) {
        this.usuario = usuario;
        this.foto = foto;
        this.primerNombre = primerNombre;
        this.apellidos = apellidos;
        this.identificacion = identificacion;
        this.telefono = telefono;
        this.correo = correo;
        this.nombreUsuario = nombreUsuario;
        this.tipo = tipo;
        this.idioma = idioma;
    }

    protected UserDTO(Parcel in) {
        // The ten readString calls run left to right in argument order, which must match the write
        // order in writeToParcel; a Parcel holds no field names, so any mismatch shifts every
        // later value.
        this(in.readString(), in.readString(), in.readString(), in.readString(), in.readString(),
                in.readString(), in.readString(), in.readString(), in.readString(), in.readString());
    }

    /**
     * Android rebuilds the object from an Intent extra by looking up this public static CREATOR
     * field; newArray serves typed arrays of UserDTO.
     */
    public static final Creator<UserDTO> CREATOR = new Creator<UserDTO>() {
        @Override
        public UserDTO createFromParcel(Parcel in) {
            return new UserDTO(in);
        }

        @Override
        public UserDTO[] newArray(int size) {
            return new UserDTO[size];
        }
    };

    /**
     * The IDusuario column: the driver id sent as idConductor / iduser.
     */
    public String getUsuario() {
        return usuario;
    }

    public String getPrimerNombre() {
        return primerNombre;
    }

    /**
     * The rol column.
     */
    public String getTipo() {
        return tipo;
    }

    /**
     * The idioma column: "CONDUCTOR-DOMICILIARIO" for couriers.
     */
    public String getIdioma() {
        return idioma;
    }

    @Override
    public int describeContents() {
        // Zero, because the object holds only strings and no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(usuario);
        dest.writeString(foto);
        dest.writeString(primerNombre);
        dest.writeString(apellidos);
        dest.writeString(identificacion);
        dest.writeString(telefono);
        dest.writeString(correo);
        dest.writeString(nombreUsuario);
        dest.writeString(tipo);
        dest.writeString(idioma);
    }
}
