/*
 * Sends form-encoded POST requests to the app's single endpoint through one shared Volley queue,
 * and manages the login session kept in a local Session table. When conexion gets a login reply
 * that names a driver, its callback writes a Session row and opens the driver menu. SessionDB
 * later reads that table and reopens the driver menu or the login screen, and cerrarSesion empties
 * the table after the user confirms. The fields intent, user, db and rest are overwritten by
 * whichever method or callback runs last, and the listeners read them later. compararVersiones
 * orders dotted version strings.
 */
package com.raltedex.Utilidades;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.raltedex.arctrasnporte.MainActivity;
import com.raltedex.arctrasnporte.MainMenuConductor;
import com.raltedex.arctrasnporte.R;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HTTPConexionHelper {

    Context mContext;
    private String success;
    SQLiteDatabase db;
    private String query;
    private Intent intent = null;
    private UserDTO user = null;
    /**
     * Holds the raw body of the latest reply. Volley delivers replies on the main thread after the
     * request completes, so right after conexion returns this is still null or the previous body.
     */
    public String rest = null;
    int countinu = 0;
    public String OM = "";
    private String mensaje;
    /**
     * This single queue is created lazily by colaDePeticiones and lives for the whole process,
     * shared by every instance.
     */
    private static RequestQueue queue = null;

    /**
     * The context is used for the database, Toasts, dialogs and starting activities, so it must
     * stay valid until queued replies arrive.
     */
    public HTTPConexionHelper(Context context) {

        this.mContext = context;

    }



    /**
     * Queues the request and returns null at once. The result shows up only through the listener's
     * side effects and the rest field. getParams hands queryParameters to Volley as the form body,
     * which Volley URL-encodes as UTF-8 by default.
     */
    public String conexion(final String accion, final Map<String, String> queryParameters) throws UnsupportedEncodingException {

        RequestQueue queue = colaDePeticiones(mContext);
        String URL = Constantes.STRING_URL;
        System.out.println("push --------- : " + URL);


        StringRequest stringRequest = new StringRequest(Request.Method.POST, URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        System.out.println("respuesta volley LOGIN ::: " + response);
                        // rest is set before any parsing, so it keeps the body even when the JSON
                        // below fails to parse.
                        rest = response;

                        try {
                            switch (accion) {
                                //PARA CASOS -- PRIMORDIALES PARA EL APP


                                case Constantes.ACCION_INICIAR_SESION:

                                    JSONObject respuestaJSON = new JSONObject(response);
                                    // The same name and version 2 are used in SessionDB and
                                    // cerrarSesion, so all three methods open the same database.
                                    UsuarioBd usrbd = new UsuarioBd(mContext, "UsuarioBd", null, 2);
                                    db = usrbd.getWritableDatabase();

                                    // A reply is treated as a driver login only if it has
                                    // "idConductor"; a refused login leaves the user on this
                                    // screen. A missing "nombre", "documento" or "correo" makes
                                    // getString throw, so no row is written.
                                    if (respuestaJSON.has("idConductor")) {

                                        System.out.println("REST INICIAR SESSION ::::: " + respuestaJSON.getString("idConductor"));

                                        intent = new Intent(mContext, MainMenuConductor.class);

                                        user = new UserDTO(respuestaJSON.getString("idConductor"), "", respuestaJSON.getString("nombre"),
                                                "", respuestaJSON.getString("documento"), "",
                                                respuestaJSON.getString("correo"), "", "",
                                                "CONDUCTOR-DOMICILIARIO");

                                        intent.putExtra(Constantes.KEY_USER, user);

                                        // Bound arguments keep quotes inside server values from
                                        // breaking the statement. SessionDB reads SELECT * by
                                        // column index and expects rol at index 9, so the table's
                                        // columns must stay in the order listed here.
                                        db.execSQL("INSERT INTO Session (IDusuario, Foto, Nombres, Apellidos, identificacion, telefono, correo, usuario, rol, idioma) " +
                                                "VALUES (?, " +
                                                "'', " +
                                                "?, " +
                                                "'', " +
                                                "?, " +
                                                "'', " +
                                                "?, " +
                                                "'', " +
                                                "'', " +
                                                "'CONDUCTOR-DOMICILIARIO' ); ",
                                                new Object[]{
                                                        respuestaJSON.getString("idConductor"),
                                                        respuestaJSON.getString("nombre"),
                                                        respuestaJSON.getString("documento"),
                                                        respuestaJSON.getString("correo")
                                                });

                                        // The menu opens only after the row is written. As a
                                        // result, a later SessionDB call finds the session even if
                                        // the app is restarted from this screen.
                                        mContext.startActivity(intent);
                                    }

                                    break;

                                //REGISTRAR PEDIDO --
                                case Constantes.ACCION_addPedido:

                                    JSONObject respuestaJSONPedido = new JSONObject(response);
                                    // The reply must contain "insert". Without it, getString
                                    // throws JSONException and the user sees the failure Toast.
                                    System.out.println("REST INICIAR SESSION ::::: " + respuestaJSONPedido.getString("insert") );

                                    break;


                                default:
                                    break;
                            }
                        } catch (JSONException e) {

                            // Parse failures get the same Toast as network failures.
                            e.printStackTrace();
                            Toast.makeText(mContext, "No se pudo realizar la solicitud", Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        System.out.println("ESTE ES EL ERROR :::  " + error);
                        // Volley also routes HTTP statuses outside 200–299 here, so a server error
                        // looks the same to the user as having no connection.
                        Toast.makeText(mContext, "No se pudo realizar la solicitud", Toast.LENGTH_SHORT).show();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // When this map is null or empty, Volley sends the POST with no body.
                return queryParameters;
            }
        };

        queue.add(stringRequest);
        return null;
    }





    /**
     * The one RequestQueue that every screen's requests share, so its dispatcher threads are
     * started only once.
     */
    public static RequestQueue colaDePeticiones(Context context) {
        if (queue == null) {
            // The application context is used so the process-wide queue does not keep alive
            // whichever screen first called this method.
            queue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return queue;
    }

    /**
     * With at least one Session row, this opens the driver menu and passes a UserDTO built from
     * columns 0 to 9. With an empty table, it opens MainActivity. It always returns null.
     */
    public String SessionDB() {

        UsuarioBd usrbd = new UsuarioBd(mContext, "UsuarioBd", null, 2);
        db = usrbd.getWritableDatabase();
        String consultar = " SELECT * FROM Session ";
        Cursor cursor = db.rawQuery(consultar, null);

        System.out.println("BANDERA (2)-");

        if (cursor.moveToFirst()) {

            do {

                // intent is set here only when column 9 holds the role written at login. Any other
                // value leaves whatever intent this object held before.
                if (cursor.getString(9).equals("CONDUCTOR-DOMICILIARIO")) {
                    intent = new Intent(mContext, MainMenuConductor.class);
                }

                // The column indexes follow the table order used by the login INSERT: 0 is
                // IDusuario, 2 is Nombres, 4 is identificacion and 6 is correo.
                user = new UserDTO(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getString(6), cursor.getString(7), cursor.getString(8), cursor.getString(9));

                intent.putExtra(Constantes.KEY_USER, user);
                mContext.startActivity(intent);
            } while (cursor.moveToNext());


        } else {

            System.out.println("BANDERA (3)-");

            Intent intentLogin = new Intent(mContext, MainActivity.class);
            mContext.startActivity(intentLogin);

        }

        cursor.close();
        return null;
    }


    /**
     * Opens the database right away but deletes nothing until the user presses OK; Cancel simply
     * closes the dialog. An AlertDialog needs an Activity context to show.
     */
    public void cerrarSesion() {

        intent = null;
        UsuarioBd usrbd = new UsuarioBd(mContext, "UsuarioBd", null, 2);
        db = usrbd.getWritableDatabase();

        AlertDialog.Builder build = new AlertDialog.Builder(mContext);
        build.setTitle(mContext.getResources().getString(R.string.cerrarSesion))
                .setMessage(mContext.getResources().getString(R.string.mensajeSesion));
        build.setPositiveButton(mContext.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                intent = new Intent(mContext, MainActivity.class);
                // With every row gone, the next SessionDB call takes the empty branch and opens
                // the login screen.
                db.execSQL("DELETE FROM Session");
                mContext.startActivity(intent);
            }
        });
        build.setNegativeButton(mContext.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int i) {
            }
        });

        AlertDialog dialogo = build.create();
        dialogo.show();
    }

    /**
     * Returns -1, 0 or 1, comparing part by part as integers, and counts missing parts as 0. For
     * example, "0.3.3" against "0.3.10" matches on 0 and 3, then 3 < 10 gives -1, while "1.2"
     * against "1.2.0" gives 0. A part that is not a number makes parseInt throw
     * NumberFormatException.
     */
    public int compararVersiones(String version1, String version2) {
        String[] partesVersion1 = version1.split("\\.");
        String[] partesVersion2 = version2.split("\\.");

        // Looping to the longer length lets the shorter version be padded with zeros instead of
        // the loop ending early.
        int longitud = Math.max(partesVersion1.length, partesVersion2.length);

        for (int i = 0; i < longitud; i++) {
            int numeroVersion1 = 0;
            int numeroVersion2 = 0;

            if (i < partesVersion1.length) {
                numeroVersion1 = Integer.parseInt(partesVersion1[i]);
            }
            if (i < partesVersion2.length) {
                numeroVersion2 = Integer.parseInt(partesVersion2[i]);
            }

            if (numeroVersion1 < numeroVersion2) {
                return -1; // version1 es menor que version2
            } else if (numeroVersion1 > numeroVersion2) {
                return 1; // version1 es mayor que version2
            }
        }

        return 0; // version1 es igual a version2
    }

}
