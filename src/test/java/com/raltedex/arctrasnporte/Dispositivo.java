package com.raltedex.arctrasnporte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Looper;

import com.android.volley.NetworkDispatcher;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.firebase.FirebaseApp;

import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host's part in the tests: what the device and the company's servers do around the app. It
 * (re)starts the stub server (stubs/server.py) so that each test begins from its data file, does
 * what FirebaseInitProvider does on a device, turns the location provider on, and waits for
 * replies while running the main looper.
 */
final class Dispositivo {

    private static Process servidor;
    private static final List<MockedStatic<?>> fabricasDelMapa = new ArrayList<>();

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
        for (MockedStatic<?> fabrica : fabricasDelMapa) {
            fabrica.close();
        }
        fabricasDelMapa.clear();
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

    /** Stops the stub server, as when the network or the server is down. */
    static void apagar() throws InterruptedException {
        servidor.destroy();
        servidor.waitFor();
    }

    /** Volley's network threads alive in this JVM: each request queue that is started adds four. */
    static long hilosDeRed() {
        return Thread.getAllStackTraces().keySet().stream().filter(hilo -> hilo instanceof NetworkDispatcher).count();
    }

    static void ubicacion(boolean encendida) {
        LocationManager locationManager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, encendida);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, encendida);
    }

    /**
     * Google Play services' map is absent here, so SupportMapFragment never calls onMapReady: the
     * tests hand the screens this stand-in, whose factories would otherwise be uninitialised.
     */
    static GoogleMap mapa() {
        fabricasDelMapa.add(Mockito.mockStatic(CameraUpdateFactory.class));
        fabricasDelMapa.add(Mockito.mockStatic(BitmapDescriptorFactory.class));
        return Mockito.mock(GoogleMap.class, Mockito.RETURNS_DEEP_STUBS);
    }

    /** How many times the stand-in map has been asked to do this. */
    static long veces(GoogleMap mapa, String metodo) {
        return Mockito.mockingDetails(mapa).getInvocations().stream()
                .filter(invocacion -> invocacion.getMethod().getName().equals(metodo)).count();
    }

    /** Installs another app on the device, with an activity that handles this action and scheme. */
    static void instalarApp(String paquete, String accion, String esquema) {
        ComponentName actividad = new ComponentName(paquete, paquete + ".Principal");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(actividad);
        IntentFilter filtro = new IntentFilter(accion);
        filtro.addCategory(Intent.CATEGORY_DEFAULT);
        filtro.addDataScheme(esquema);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(actividad, filtro);
    }

    /** Waits for the splash's ADBapp reply, then lets the splash time run. */
    static void pasarElSplash() throws InterruptedException {
        esperar(() -> app().getSharedPreferences("configApp", Context.MODE_PRIVATE).contains("gradient-control-color4"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4500));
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

    /** Asks the stub server directly (a form POST when formulario is given), to read its state back. */
    static byte[] consultar(String url, String formulario) throws Exception {
        HttpURLConnection conexion = (HttpURLConnection) new URL(url).openConnection();
        if (formulario != null) {
            conexion.setDoOutput(true);
            try (OutputStream salida = conexion.getOutputStream()) {
                salida.write(formulario.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream entrada = conexion.getInputStream()) {
            return entrada.readAllBytes();
        }
    }

    /** Waits for the next screen that the app starts. */
    static Intent siguiente() throws InterruptedException {
        esperar(() -> shadowOf(app()).peekNextStartedActivity() != null);
        return shadowOf(app()).getNextStartedActivity();
    }
}
