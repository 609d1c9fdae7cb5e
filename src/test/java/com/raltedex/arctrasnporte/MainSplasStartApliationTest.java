/*
 * Robolectric tests for the splash screen's start-up routes. Without a saved session it removes a
 * leftover cache file, stores the header color and opens the login. With a Session row it opens
 * the driver menu for that user. With location off it asks for the location settings and carries
 * on after the return, and a newer version in the server data opens the updater. Each test calls
 * Dispositivo.encender, then pasarElSplash before reading the next started activity.
 */
package com.raltedex.arctrasnporte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.LayerDrawable;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import com.raltedex.Utilidades.UserDTO;
import com.raltedex.Utilidades.UsuarioBd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class MainSplasStartApliationTest {

    @Before
    public void encender() throws Exception {
        Dispositivo.encender();
    }

    @Test
    public void sinSesionGuardaElTemaYAbreElLogin() throws Exception {
        // The leftover cache file must already be gone once setup returns, before the splash delay
        // passes.
        File viejo = new File(Dispositivo.app().getCacheDir(), "viejo.tmp");
        assertTrue(viejo.createNewFile());

        MainSplasStartApliation splash = Robolectric.buildActivity(MainSplasStartApliation.class).setup().get();
        assertFalse(viejo.exists());
        Dispositivo.pasarElSplash();
        SharedPreferences configApp = Dispositivo.app().getSharedPreferences("configApp", Context.MODE_PRIVATE);
        // The default header color is written to configApp; the in-service test expects the same
        // color on its header.
        assertEquals("#00578e", configApp.getString("header-control-color", ""));
        assertTrue(splash.starLayoutBackground.getBackground() instanceof LayerDrawable);
        assertEquals(MainActivity.class.getName(), Dispositivo.siguiente().getComponent().getClassName());
        // The splash finishes itself after starting the login.
        assertTrue(splash.isFinishing());
    }

    @Test
    public void conSesionGuardadaAbreElMenuConElUsuario() throws Exception {
        // The row's first column comes back as getUsuario and its third as getPrimerNombre on the
        // menu's user.
        new UsuarioBd(Dispositivo.app(), "UsuarioBd", null, 2).getWritableDatabase().execSQL(
                "INSERT INTO Session VALUES (?, '', ?, '', '', '', '', '', '', 'CONDUCTOR-DOMICILIARIO')",
                new Object[]{"7", "Carlos Pérez"});

        Robolectric.buildActivity(MainSplasStartApliation.class).setup();
        Dispositivo.pasarElSplash();

        Intent menu = Dispositivo.siguiente();
        assertEquals(MainMenuConductor.class.getName(), menu.getComponent().getClassName());
        UserDTO user = menu.getParcelableExtra("user_key");
        assertEquals("7", user.getUsuario());
        assertEquals("Carlos Pérez", user.getPrimerNombre());
    }

    @Test
    public void sinUbicacionPideActivarlaYSigueAlVolver() throws Exception {
        // Location is switched off before setup, so a dialog asks for it instead of moving on.
        Dispositivo.ubicacion(false);
        ActivityController<MainSplasStartApliation> controller = Robolectric.buildActivity(MainSplasStartApliation.class).setup();

        AlertDialog dialogo = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialogo.isShowing());
        dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button opens the system location settings.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, Dispositivo.siguiente().getAction());

        Dispositivo.ubicacion(true);
        // Pausing and resuming stands for the return from settings; with location now on, the
        // start goes on.
        controller.pause().resume();
        // It goes on as a start with location on: after the version check, keeping the version.
        Dispositivo.pasarElSplash();
        assertEquals(MainActivity.class.getName(), Dispositivo.siguiente().getComponent().getClassName());
        // The server version 0.3.3 matches, so it is saved as APP_VERCION_NOW and the login opens
        // rather than the updater.
        assertEquals("0.3.3", Dispositivo.app().getSharedPreferences("configApp", Context.MODE_PRIVATE)
                .getString("APP_VERCION_NOW", ""));
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void otraVersionEnElServidorAbreElActualizador() throws Exception {
        // The stub data is copied with its version changed from 0.3.3 to 0.4.0, and encender is
        // pointed at the copy so the server reports another version.
        String datos = new String(Files.readAllBytes(Paths.get("stubs/data.json")), StandardCharsets.UTF_8)
                .replace("\"vercion\": \"0.3.3\"", "\"vercion\": \"0.4.0\"");
        File archivo = File.createTempFile("datos", ".json");
        Files.write(archivo.toPath(), datos.getBytes(StandardCharsets.UTF_8));
        Dispositivo.encender(archivo.getPath());

        Robolectric.buildActivity(MainSplasStartApliation.class).setup();
        Dispositivo.pasarElSplash();

        Intent updater = Dispositivo.siguiente();
        assertEquals(MainUpdater.class.getName(), updater.getComponent().getClassName());
        // The new version number reaches the updater in APP_VERCION.
        assertEquals("0.4.0", updater.getStringExtra("APP_VERCION"));
    }
}
