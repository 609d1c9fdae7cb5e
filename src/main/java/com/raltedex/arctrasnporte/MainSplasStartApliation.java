/*
 * Runs the splash screen: it checks that location is on, fetches a push token, asks the server for
 * theme colours and the current app version, and then decides where to go. onCreate starts the
 * location check and vercionABD, whose asynchronous request fills configApp, APP_VERCION_NOW and
 * the fadeIn flag. The delayed runnable arranque reads those shared fields after TIME_SPLASH. It
 * either saves the version and calls SessionDB, or opens MainUpdater. The runnable checks once per
 * posting; onResume reposts it when location is switched on later.
 */
package com.raltedex.arctrasnporte;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.raltedex.Utilidades.HTTPConexionHelper;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MainSplasStartApliation extends AppCompatActivity {

    private static final int REQUEST_LOCATION_SETTINGS = 1001;
    /**
     * Delay in milliseconds before arranque looks at the flags: 4500 ms, long enough for the
     * server reply to arrive in the usual case.
     */
    private final int TIME_SPLASH = 4500;
    /**
     * Field initialisers run while the activity is being constructed, before onCreate, so this
     * reference is what HTTPConexionHelper receives at construction time.
     */
    private Context context = this;
    HTTPConexionHelper httpConexionHelper = new HTTPConexionHelper(context);
    public LinearLayout starLayout = null;
    public LinearLayout starLayoutBackground = null;
    SharedPreferences configApp = null;
    Animation fadeInAnimation = null;
    /**
     * Outcome of the server check: "" while no valid reply has been handled, "1" to continue, "2"
     * to open the updater.
     */
    String fadeIn = "";
    String token = "";
    /**
     * "0" while no location provider is enabled, "1" once GPS or network location is on.
     */
    String permisoUbicacion = "0";
    String APP_VERCION_NOW = "";
    /**
     * Created during construction, so it posts to the looper of the thread that builds the
     * activity.
     */
    Handler handler = new Handler();
    /**
     * Kept in a field so onResume can remove the pending posting before posting it again.
     */
    Runnable arranque = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_splas_start_apliation);

        fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        starLayout = findViewById(R.id.starLayout);
        starLayoutBackground = findViewById(R.id.starLayoutBackground);

        CacheUtil.clearCache(getApplicationContext());

        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Either provider is enough; location counts as off only when both GPS and network
        // providers are disabled.
        boolean isLocationEnabled = (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));

        if (!isLocationEnabled) {
            // La ubicación no está habilitada
            // Mostrar al usuario un cuadro de diálogo u otro tipo de notificación que le solicite habilitar la ubicación
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Habilitar ubicación");
            builder.setMessage("Para utilizar esta función, es necesario habilitar la ubicación. ¿Deseas habilitarla ahora?");
            builder.setPositiveButton("Sí", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Abrir la configuración de ubicación del teléfono para que el usuario pueda habilitar la ubicación manualmente
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(intent);
                }
            });
            // Declining only closes the dialog, so permisoUbicacion stays "0" and the "1" branch
            // of arranque cannot run unless onResume later sees location enabled.
            builder.setNegativeButton("No", null);
            AlertDialog dialog = builder.create();
            dialog.show();

        } else {

            permisoUbicacion = "1";
            System.out.println("activaaadaaaa ubicacion");
        }

        try {
            // Returns at once; the token and server results arrive later on callbacks, while the
            // splash timer below is already counting.
            vercionABD();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        arranque = new Runnable() {
            @Override
            public void run() {

                // Both conditions must hold. For example, a reply of "1" with location still off
                // makes this run do nothing. The "2" branch does not depend on location.
                if (fadeIn.equals("1") && permisoUbicacion.equals("1")) {

                    System.out.println("BANDERA (1)- ");
                    // Stores the version that the server confirmed, so later screens can read it
                    // from the same preferences file.
                    configApp.edit().putString("APP_VERCION_NOW", APP_VERCION_NOW).apply();
                    httpConexionHelper.SessionDB();
                    finish();

                } else if (fadeIn.equals("2")) {

                    Intent intent = new Intent(getApplicationContext(), MainUpdater.class);
                    intent.putExtra("APP_VERCION", APP_VERCION_NOW);
                    startActivity(intent);
                    finish();
                }
            }
        };
        // One-shot check. If the reply has not arrived or failed by then, fadeIn is still "" and
        // neither branch runs.
        handler.postDelayed(arranque, TIME_SPLASH);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Verificar si se ha habilitado la ubicación después de regresar de la configuración
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean isLocationEnabled = (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));

        // Runs only on the off-to-on change, for instance after returning from the location
        // settings screen. Removing the callback first keeps a single pending run, and the full
        // 4500 ms wait starts again.
        if (isLocationEnabled && permisoUbicacion.equals("0")) {
            System.out.println("activaaadaaaa ubicacion");
            // La ubicación ahora está habilitada: sigue como al inicio, tras la versión y el tema
            permisoUbicacion = "1";
            handler.removeCallbacks(arranque);
            handler.postDelayed(arranque, TIME_SPLASH);
        }
    }


    /**
     * Opens the preferences that both async callbacks write to, starts the token fetch and sends
     * the "ADBapp" request. The return value is always null; results come back only through fields
     * and preferences.
     */
    public String vercionABD() throws FileNotFoundException {

        //LEGIMOS LAS PREFERENCIAS DE CONFIGURACION
        configApp = getSharedPreferences("configApp", Context.MODE_PRIVATE);

        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        // On failure the token is only logged, and push_token keeps whatever value
                        // it had before.
                        if (!task.isSuccessful()) {
                            Log.w("FirebaseToken", "Fetching FCM registration token failed", task.getException());
                            return;
                        }
                        // Get new FCM registration token
                        token = task.getResult();
                        Log.d("FirebaseToken", "Token received");
                        // Guardar el token en SharedPreferences
                        configApp.edit().putString("push_token", token).apply();
                    }
                });


        try {

            // A Hashtable rejects null keys and values, so every parameter put here must be
            // non-null.
            Map<String, String> params = new Hashtable<String, String>();
            params.put("rest", "ADBapp");
            params.put("RALTEDEX_EMPRESA_NIT_APP", "13");
            conexion("ADBapp", params);

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }


        return null;
    }

    /*
     * CREACION DE VOLLEY HTTP => CONEXION POST ------------- <--
     */
    public String conexion(final String accion, final Map<String, String> queryParameters) throws UnsupportedEncodingException {


        String URL = "";

        // The queue comes from HTTPConexionHelper's static method, using the application context.
        RequestQueue queue = HTTPConexionHelper.colaDePeticiones(getApplicationContext()); // this = context

        URL = "https://api.example/wms/rest/app.rest.php";


        System.out.println("push --------- : " + URL);

        // The request is sent as a POST and the reply is read as a plain string. The action name
        // picks how that reply is handled.
        StringRequest postRequest = new StringRequest(Request.Method.POST, URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                System.out.println("respuestaVolley: ACCION_TRAER_CHATS ::: " + response);


                // Only "ADBapp" is handled; any other action gets its reply printed and nothing
                // else.
                switch (accion) {
                    case "ADBapp":
                        try {
                            JSONObject jsonObj = new JSONObject(response);

                            // getString throws JSONException when a key is missing; the catch then
                            // shows a toast and fadeIn stays "", so the splash does not move on.
                            // The reply is accepted only when allright is "true" and the version
                            // is exactly "0.3.3". For example, "0.3.4" or allright "false" falls
                            // to the else branch.
                            if (
                                    jsonObj.getString("access-control-allright").equals("true") &&
                                            jsonObj.getString("access-control-vercion").equals("0.3.3")) {

                                // The five colours are saved before onColorSetings runs because it
                                // reads them back from configApp. Each value must be a string
                                // Color.parseColor accepts, such as "#RRGGBB".
                                configApp.edit().putString("header-control-color", jsonObj.getString("header-control-color")).apply();
                                configApp.edit().putString("gradient-control-color1", jsonObj.getString("gradient-control-color1")).apply();
                                configApp.edit().putString("gradient-control-color2", jsonObj.getString("gradient-control-color2")).apply();
                                configApp.edit().putString("gradient-control-color3", jsonObj.getString("gradient-control-color3")).apply();
                                configApp.edit().putString("gradient-control-color4", jsonObj.getString("gradient-control-color4")).apply();
                                APP_VERCION_NOW = jsonObj.getString("access-control-vercion");

                                onColorSetings(starLayoutBackground);
                                // Setting the flag after painting means arranque sees "1" only
                                // after the colours have been stored and applied.
                                fadeIn = "1";

                            } else {


                                configApp.edit().putString("header-control-color", jsonObj.getString("header-control-color")).apply();
                                configApp.edit().putString("gradient-control-color1", jsonObj.getString("gradient-control-color1")).apply();
                                configApp.edit().putString("gradient-control-color2", jsonObj.getString("gradient-control-color2")).apply();
                                configApp.edit().putString("gradient-control-color3", jsonObj.getString("gradient-control-color3")).apply();
                                configApp.edit().putString("gradient-control-color4", jsonObj.getString("gradient-control-color4")).apply();
                                APP_VERCION_NOW = jsonObj.getString("access-control-vercion");

                                onColorSetings(starLayoutBackground);
                                // "2" sends arranque to MainUpdater with the version the server
                                // reported. The colours are stored first because MainUpdater
                                // paints itself from them.
                                fadeIn = "2";
                            }


                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(getApplicationContext(), "No se pudo realizar la solicitud", Toast.LENGTH_SHORT).show();
                        }

                        break;
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {

                System.out.println("ESTE ES EL ERROR :::  " + volleyError);

                // networkResponse is null when no HTTP reply came back, as with a timeout or no
                // connection. Only an actual reply body is printed.
                if (volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
                    try {
                        String body = new String(volleyError.networkResponse.data, "UTF-8");
                        System.out.println("ESTE ES EL ERROR 2 ::: " + body);

                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }

                // fadeIn is left unchanged, so the timed check will take neither branch.
                Toast.makeText(getApplicationContext(), "No se pudo realizar la solicitud", Toast.LENGTH_SHORT).show();
            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                Map<String, String> params = new HashMap<String, String>();
                // Declares a form body and asks the server for JSON.
                params.put("Content-Type", "application/x-www-form-urlencoded");
                params.put("Accept", "application/json");

                return params;
            }

            // SE LLAMA A LOS PARAMETROS QUE SELECCIONAMOS Y AGREGAMOS
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                // Volley form-encodes this map into the POST body, here rest=ADBapp plus the
                // company parameter.
                return queryParameters;
            }


        };


        queue.add(postRequest);

        return null;
    }


    //COLOR SISTEMA
    public void onColorSetings(LinearLayout viewG) {


        // The outline is drawn in a 600 × 400 box: left edge down, a curved bottom, then the right
        // edge back up. At its midpoint the curve reaches 0.25·400 + 0.5·700 + 0.25·400 = 550,
        // below the box's 400 height.
        Path path = new Path();
        path.moveTo(0, 0);
        path.lineTo(0, 400);
        path.quadTo(300, 700, 600, 400);
        path.lineTo(600, 0);
        path.lineTo(0, 0);
        path.close();

        // PathShape scales the 600 × 400 coordinates to whatever bounds the layout gives the
        // drawable.
        ShapeDrawable shapeDrawable = new ShapeDrawable(new PathShape(path, 600, 400));
        shapeDrawable.getPaint().setColor(Color.parseColor("#ffffff"));

        GradientDrawable bgGradient = new GradientDrawable();
        bgGradient.setGradientType(GradientDrawable.RECTANGLE);
        // The colours run diagonally from top-left to bottom-right.
        bgGradient.setOrientation(GradientDrawable.Orientation.TL_BR);

        // posición del centro del gradiente dentro de la forma
        bgGradient.setGradientCenter(0.1f, 1.0f);

        // colores del gradiente
        int[] colors = new int[]{
                Color.parseColor(configApp.getString("gradient-control-color1", "")),
                Color.parseColor(configApp.getString("gradient-control-color2", "")),
                Color.parseColor(configApp.getString("gradient-control-color3", "")),
                Color.parseColor(configApp.getString("gradient-control-color4", ""))
        };
        // With no positions given, the four colours are spread evenly along the gradient, at 0,
        // 1/3, 2/3 and 1.
        bgGradient.setColors(colors);

        Drawable[] layers = new Drawable[2];
        layers[0] = shapeDrawable;
        layers[1] = bgGradient;

        // Layers draw in index order, so the gradient at index 1 is painted over the white shape
        // at index 0.
        LayerDrawable layerDrawable = new LayerDrawable(layers);

        viewG.setBackground(layerDrawable);
        // The fade-in plays on the splash background only after the server colours have been
        // applied.
        viewG.startAnimation(fadeInAnimation);
    }
}
