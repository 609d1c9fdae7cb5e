package com.raltedex.arctrasnporte;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


/**
 * The README's start command, not a test (surefire leaves it out of the test run): launches the app
 * as the device would, with the stub server answering, and prints the screen in front after the
 * splash time and its visible texts.
 */
@RunWith(RobolectricTestRunner.class)
public class Arranque {

    @Test
    public void iniciar() throws Exception {
        Dispositivo.encender();
        Activity pantalla = Robolectric.buildActivity(MainSplasStartApliation.class).setup().get();
        Dispositivo.pasarElSplash();

        Intent siguiente = shadowOf(Dispositivo.app()).getNextStartedActivity();
        if (siguiente != null && siguiente.getComponent() != null) {
            pantalla = Robolectric.buildActivity(Class.forName(siguiente.getComponent().getClassName())
                    .asSubclass(Activity.class), siguiente).setup().get();
        }
        System.out.println("== Pantalla al frente: " + pantalla.getClass().getSimpleName());
        imprimirTextos(pantalla.getWindow().getDecorView());
    }

    private static void imprimirTextos(View vista) {
        if (vista.getVisibility() != View.VISIBLE) {
            return;
        }
        if (vista instanceof TextView) {
            TextView texto = (TextView) vista;
            CharSequence visible = texto.getText().length() > 0 ? texto.getText() : texto.getHint();
            if (visible != null && visible.length() > 0) {
                System.out.println("== " + visible);
            }
        }
        if (vista instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) vista).getChildCount(); i++) {
                imprimirTextos(((ViewGroup) vista).getChildAt(i));
            }
        }
    }
}
