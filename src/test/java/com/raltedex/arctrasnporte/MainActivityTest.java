/*
 * Drives the login screen against the stub server. ingresar fills both fields and taps the button,
 * and sesion opens the local database to read the Session table. A correct login must start
 * MainMenuConductor with the parcelled user and leave one stored row. A wrong password must leave
 * the screen open, start nothing and leave the table empty.
 */
package com.raltedex.arctrasnporte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;

import com.raltedex.Utilidades.UserDTO;
import com.raltedex.Utilidades.UsuarioBd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity login;

    @Before
    public void encender() throws Exception {
        Dispositivo.encender();
        login = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void ingresar(String usuario, String clave) {
        ((EditText) login.findViewById(R.id.txtUsuario)).setText(usuario);
        ((EditText) login.findViewById(R.id.txtPassword)).setText(clave);
        login.findViewById(R.id.btnIniciarSesion).performClick();
    }

    private Cursor sesion() {
        // Opening with a higher version than the stored file would run onUpgrade, which drops and
        // recreates Session before the read.
        return new UsuarioBd(login, "UsuarioBd", null, 2).getReadableDatabase().rawQuery("SELECT * FROM Session", null);
    }

    @Test
    public void unConductorEntraAlMenuYQuedaLaSesionGuardada() throws Exception {
        // The threads are counted before the tap, so only the threads the login starts enter the
        // difference.
        long hilos = Dispositivo.hilosDeRed();
        ingresar("carlos", "ruta2024");

        Intent menu = Dispositivo.siguiente();
        assertEquals(MainMenuConductor.class.getName(), menu.getComponent().getClassName());
        UserDTO user = menu.getParcelableExtra("user_key");
        assertEquals("7", user.getUsuario());
        assertEquals("CONDUCTOR-DOMICILIARIO", user.getIdioma());

        Cursor cursor = sesion();
        assertTrue(cursor.moveToFirst());
        // The indexes follow the CREATE TABLE order: 0 is IDusuario, 2 Nombres, 6 correo and 9
        // idioma.
        assertEquals("7", cursor.getString(0));
        assertEquals("Carlos Pérez", cursor.getString(2));
        assertEquals("carlos@example.com", cursor.getString(6));
        assertEquals("CONDUCTOR-DOMICILIARIO", cursor.getString(9));
        // At most the one request queue that every login shares was started.
        assertTrue(Dispositivo.hilosDeRed() - hilos <= 4);
    }

    @Test
    public void unaClaveErradaDejaAlUsuarioEnElLogin() throws Exception {
        ingresar("carlos", "otra");

        // A refused login changes nothing to wait on, so the looper runs for a fixed two seconds
        // before the checks.
        Dispositivo.esperarRespuestas();
        assertNull(shadowOf(Dispositivo.app()).getNextStartedActivity());
        assertFalse(sesion().moveToFirst());
        assertFalse(login.isFinishing());
    }
}
