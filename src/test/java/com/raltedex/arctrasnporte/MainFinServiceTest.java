/*
 * Drives the finish-service screen through the stub server. abrir starts it with a driver of the
 * given tipo and order 1001, and elegir taps finish and picks gallery (positive button) or camera
 * (negative). confirmarYConsultar accepts the result dialog, expects the menu and reads the order
 * back from the server. encender restarts the server from its data file before each test, so
 * uploads from one test don't carry into the next. The tipo "0" case skips the dialog and goes
 * straight to the menu.
 */
package com.raltedex.arctrasnporte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.raltedex.Utilidades.UserDTO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Objects;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class MainFinServiceTest {

    private ActivityController<MainFinService> controller;
    private MainFinService fin;

    @Before
    public void encender() throws Exception {
        Dispositivo.encender();
        // Saves the theme colours the splash would have stored, because the screen is opened here
        // without the splash.
        Dispositivo.temaGuardado();
    }

    private void abrir(String tipo) {
        // tipo is the ninth argument, the one read as the rol column; the driver id "7" is the one
        // the server is later asked about.
        UserDTO user = new UserDTO("7", "", "Carlos Pérez", "", "", "", "", "", tipo, "CONDUCTOR-DOMICILIARIO");
        Intent intent = new Intent(Dispositivo.app(), MainFinService.class).putExtra("user_key", user)
                .putExtra("ordernumber", "1001").putExtra("ValorTotalPedido", "95000")
                .putExtra("coordenadasCondutor", "4.65,-74.06");
        // The controller is kept so that the camera test can recreate the activity.
        controller = Robolectric.buildActivity(MainFinService.class, intent).setup();
        fin = controller.get();
    }

    /** Taps finish and picks gallery or camera; returns the request that the app sends out. */
    private ShadowActivity.IntentForResult elegir(int boton) {
        fin.findViewById(R.id.botonFinalizarServicio).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(boton).performClick();
        // Runs the work queued by the dialog button, so the picker request is recorded before it
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Each call removes the request it returns, so a second elegir sees only the new one.
        return shadowOf(fin).getNextStartedActivityForResult();
    }

    private static byte[] foto() throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A black 2000 × 1000 picture encoded as real JPEG bytes, so the screen has a decodable
        // image to upload.
        ImageIO.write(new BufferedImage(2000, 1000, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        return jpeg.toByteArray();
    }

    /** Confirms the "Servicio Finalizado" dialog, then reads order 1001 back from the stub. */
    private JSONObject confirmarYConsultar() throws Exception {
        // The dialog appears only after the upload reply comes back on another thread, so the
        // looper runs until the dialog shows.
        Dispositivo.esperar(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainMenuConductor.class.getName(), Dispositivo.siguiente().getComponent().getClassName());
        assertTrue(fin.isFinishing());

        // Asks the server for driver 7's orders. Order 1001 must come first, with estado "3" and
        // an imgfactura name whose file the server then serves back non-empty.
        JSONArray filas = new JSONArray(new String(Dispositivo.consultar("https://backend.example/wms/rest/servicio.rest.php",
                "rest=getPedidosXConductor&idConductor=7"), StandardCharsets.UTF_8));
        JSONObject pedido = filas.getJSONObject(0);
        assertEquals("1001", pedido.getString("ordernumber"));
        assertEquals("3", pedido.getString("estado"));
        assertTrue(Dispositivo.consultar("https://backend.example/wms/admin/img/documentos/facturas/"
                + pedido.getString("imgfactura"), null).length > 0);
        return pedido;
    }

    @Test
    public void muestraLaOrdenYLosPagosDelDomiciliario() {
        abrir("");
        assertEquals("Orden N: [1001]", ((TextView) fin.findViewById(R.id.numeroOrden)).getText().toString());
        assertEquals("$95000", ((TextView) fin.findViewById(R.id.valorservicio)).getText().toString());
        assertEquals(View.VISIBLE, fin.findViewById(R.id.panelQRNequi).getVisibility());
        assertEquals(View.VISIBLE, fin.findViewById(R.id.panelQRDaviplata).getVisibility());
    }

    @Test
    public void laFotoDeLaGaleriaSeSubeYElPedidoQuedaEntregado() throws Exception {
        abrir("");
        ShadowActivity.IntentForResult galeria = elegir(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Intent.ACTION_PICK, galeria.intent.getAction());

        // A cancelled pick with no data must not start an upload, so the progress bar stays
        // hidden.
        shadowOf(fin).receiveResult(galeria.intent, Activity.RESULT_CANCELED, null);
        assertEquals(View.GONE, fin.findViewById(R.id.progressBar).getVisibility());

        File imagen = File.createTempFile("factura", ".jpg");
        Files.write(imagen.toPath(), foto());
        galeria = elegir(DialogInterface.BUTTON_POSITIVE);
        // The gallery result carries the photo's file Uri as its data, as a picker returns it; the
        // bar turning visible shows that the upload began.
        shadowOf(fin).receiveResult(galeria.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(imagen)));
        assertEquals(View.VISIBLE, fin.findViewById(R.id.progressBar).getVisibility());
        confirmarYConsultar();
    }

    @Test
    public void siLaSubidaFallaElPedidoSigueAbierto() throws Exception {
        abrir("");
        // Stopping the server before the pick makes the upload fail; the screen must then hide the
        // bar and stay open.
        Dispositivo.apagar();
        File imagen = File.createTempFile("factura", ".jpg");
        Files.write(imagen.toPath(), foto());
        ShadowActivity.IntentForResult galeria = elegir(DialogInterface.BUTTON_POSITIVE);
        shadowOf(fin).receiveResult(galeria.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(imagen)));

        Dispositivo.esperar(() -> fin.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        assertFalse(fin.isFinishing());
    }

    @Test
    public void laFotoDeLaCamaraSeGuardaYSeSube() throws Exception {
        File camara = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        // mkdirs returning true also checks that the folder did not exist before, so the single
        // .jpg counted later comes from this test.
        assertTrue(camara.mkdirs());
        abrir("");
        ShadowActivity.IntentForResult captura = elegir(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, captura.intent.getAction());

        // The camera app writes the photo into the MediaStore row that the app created for it.
        Uri fila = captura.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The system may recreate the screen while the camera app is in front.
        fin = controller.recreate().get();
        // Registered on the recreated activity's resolver, the photo bytes become readable at the
        // row Uri that the first instance put in EXTRA_OUTPUT.
        shadowOf(fin.getContentResolver()).registerInputStream(fila, new ByteArrayInputStream(foto()));
        // The result data is null because, with EXTRA_OUTPUT set, the photo sits at the given Uri
        // rather than in the result.
        shadowOf(fin).receiveResult(captura.intent, Activity.RESULT_OK, null);

        assertEquals(1, Objects.requireNonNull(camara.listFiles((dir, nombre) -> nombre.endsWith(".jpg"))).length);
        confirmarYConsultar();
    }

    @Test
    public void elTipoCeroVuelveDirectoAlMenu() throws Exception {
        // With tipo "0" the finish button opens no dialog and starts the menu directly.
        abrir("0");
        fin.findViewById(R.id.botonFinalizarServicio).performClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(MainMenuConductor.class.getName(), Dispositivo.siguiente().getComponent().getClassName());
    }
}
