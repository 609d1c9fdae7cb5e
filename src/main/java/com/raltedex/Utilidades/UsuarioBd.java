package com.raltedex.Utilidades;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Local database with the Session table. HTTPConexionHelper.SessionDB reads the columns back by
 * index, so their order here must match the order UserDTO takes them in.
 */
public class UsuarioBd extends SQLiteOpenHelper {

    private static final String CREAR_TABLA_SESSION = "CREATE TABLE Session (IDusuario TEXT, Foto TEXT, Nombres TEXT, " +
            "Apellidos TEXT, identificacion TEXT, telefono TEXT, correo TEXT, usuario TEXT, rol TEXT, idioma TEXT)";

    public UsuarioBd(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREAR_TABLA_SESSION);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS Session");
        onCreate(db);
    }
}
