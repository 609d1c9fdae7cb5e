package com.raltedex.arctrasnporte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;

import com.google.firebase.FirebaseApp;

import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.function.BooleanSupplier;

/**
 * The host's part in the tests: what the device and the company's servers do around the app. It
 * (re)starts the stub server (stubs/server.py) so that each test begins from its data file, does
 * what FirebaseInitProvider does on a device, turns the location provider on, and waits for
 * replies while running the main looper.
 */
final class Dispositivo {

    private static Process servidor;

    private Dispositivo() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the stub server anew from the data file, and the device with location on. */
    static void encender() throws Exception {
        encender("stubs/data.json");
    }

    static void encender(String datos) throws Exception {
        if (servidor != null) {
            servidor.destroy();
            servidor.waitFor();
        }
        servidor = new ProcessBuilder("python3", "stubs/server.py", "target/stub", datos)
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        String linea = new BufferedReader(new InputStreamReader(servidor.getInputStream())).readLine();
        assertEquals("listo", linea);
        if (FirebaseApp.getApps(app()).isEmpty()) {
            FirebaseApp.initializeApp(app());
        }
        ubicacion(true);
    }

    static void ubicacion(boolean encendida) {
        LocationManager locationManager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, encendida);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, encendida);
    }

    /** The theme colours as the splash stores them from the server's ADBapp reply. */
    static void temaGuardado() {
        app().getSharedPreferences("configApp", Context.MODE_PRIVATE).edit()
                .putString("header-control-color", "#00578e")
                .putString("gradient-control-color1", "#00578e")
                .putString("gradient-control-color2", "#1e88e5")
                .putString("gradient-control-color3", "#42a5f5")
                .putString("gradient-control-color4", "#e3f2fd")
                .apply();
    }

    /** Runs the main looper until the condition holds (replies arrive on other threads). */
    static void esperar(BooleanSupplier condicion) throws InterruptedException {
        long limite = System.currentTimeMillis() + 15000;
        while (!condicion.getAsBoolean()) {
            if (System.currentTimeMillis() > limite) {
                fail("No llegó la respuesta esperada");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Runs the main looper for a while, for replies that change nothing visible. */
    static void esperarRespuestas() throws InterruptedException {
        long limite = System.currentTimeMillis() + 2000;
        while (System.currentTimeMillis() < limite) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Waits for the next screen that the app starts. */
    static Intent siguiente() throws InterruptedException {
        esperar(() -> shadowOf(app()).peekNextStartedActivity() != null);
        return shadowOf(app()).getNextStartedActivity();
    }
}
