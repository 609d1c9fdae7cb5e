/*
 * Builds the login request on each button tap. The typed user and password go into a parameter map
 * with the login action, the company NIT and the saved push token, and a fresh HTTPConexionHelper
 * sends the map under the same action name.
 */
package com.raltedex.arctrasnporte;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.raltedex.Utilidades.Constantes;
import com.raltedex.Utilidades.HTTPConexionHelper;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * Login screen. HTTPConexionHelper sends the credentials and, when the server accepts them, stores
 * the Session row and opens MainMenuConductor.
 */
public class MainActivity extends AppCompatActivity {

    EditText txtUsuario = null;
    EditText txtPassword = null;
    Button btnIniciarSesion = null;
    SharedPreferences configApp = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        txtUsuario = findViewById(R.id.txtUsuario);
        txtPassword = findViewById(R.id.txtPassword);
        btnIniciarSesion = findViewById(R.id.btnIniciarSesion);
        // This is the same "configApp" preferences file the splash writes its settings into; this
        // screen reads only the push token from it.
        configApp = getSharedPreferences("configApp", Context.MODE_PRIVATE);

        btnIniciarSesion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put(Constantes.ACCION, Constantes.ACCION_INICIAR_SESION);
                    // Field texts are sent as typed, with no trimming or empty check, so an empty
                    // password still produces a request.
                    params.put(Constantes.PARAMETRO_USUARIO, txtUsuario.getText().toString());
                    params.put(Constantes.PARAMETRO_PASS, txtPassword.getText().toString());
                    params.put(Constantes.RALTEDEX_EMPRESA_NIT_APP, Constantes.EMPRESA_NIT);
                    // El token lo guarda la pantalla de inicio cuando Firebase lo entrega.
                    params.put(Constantes.PARAMETRO_TOKEN, configApp.getString("push_token", ""));
                    // A new helper is built on each tap with this activity as its context; the
                    // action name is passed both as the argument and inside the map.
                    new HTTPConexionHelper(MainActivity.this).conexion(Constantes.ACCION_INICIAR_SESION, params);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
