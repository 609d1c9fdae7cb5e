/*
 * Robolectric tests for closing the session from the settings screen. conSesion writes a Session
 * row, opens MainSetings and taps the close-session text, so each test starts with the
 * confirmation dialog showing. One test confirms and expects the row gone and the login opened;
 * the other cancels and expects both unchanged.
 */
package com.raltedex.arctrasnporte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.raltedex.Utilidades.UsuarioBd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainSetingsTest {

    private SQLiteDatabase db;

    @Before
    public void conSesion() throws Exception {
        Dispositivo.encender();
        Dispositivo.temaGuardado();
        // Same database name and version as in the splash test; the insert fills all ten columns,
        // with only the id, the first name and the role non-empty.
        db = new UsuarioBd(Dispositivo.app(), "UsuarioBd", null, 2).getWritableDatabase();
        db.execSQL("INSERT INTO Session VALUES (?, '', ?, '', '', '', '', '', '', 'CONDUCTOR-DOMICILIARIO')",
                new Object[]{"7", "Carlos Pérez"});
        MainSetings setings = Robolectric.buildActivity(MainSetings.class).setup().get();
        setings.findViewById(R.id.txtCloseSession).performClick();
    }

    private boolean haySesion() {
        // moveToFirst returns false on an empty table, so this tells whether any session row
        // remains.
        return db.rawQuery("SELECT * FROM Session", null).moveToFirst();
    }

    @Test
    public void confirmarBorraLaSesionYVuelveAlLogin() throws Exception {
        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Cerrar sesión", shadowOf(dialogo).getTitle().toString());
        dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets work posted by the button run before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(haySesion());
        assertEquals(MainActivity.class.getName(), Dispositivo.siguiente().getComponent().getClassName());
    }

    @Test
    public void cancelarConservaLaSesion() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(haySesion());
        assertNull(shadowOf(Dispositivo.app()).getNextStartedActivity());
    }
}
