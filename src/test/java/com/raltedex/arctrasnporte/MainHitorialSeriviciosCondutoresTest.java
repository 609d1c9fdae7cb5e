/*
 * Drives the monthly history screen through the stub server. abrir opens the screen as the menu
 * does, with a user carrying the driver id and the courier idioma, and waits until the list holds
 * the expected number of cards; texto reads a TextView's text under any view. The tests cover the
 * cards with their count and total, the detail popup with grouped products and the invoice image,
 * cancelling a pending order, continuing an assigned order into MainInService, and the footer
 * buttons. Driver 7 has three orders in the data file and driver 8 has none.
 */
package com.raltedex.arctrasnporte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.raltedex.Utilidades.UserDTO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class MainHitorialSeriviciosCondutoresTest {

    private MainHitorialSeriviciosCondutores historial;

    @Before
    public void encender() throws Exception {
        Dispositivo.encender();
        Dispositivo.temaGuardado();
    }

    /** Opens the history as the menu does and waits for this month's cards. */
    private ViewGroup abrir(String idConductor, int tarjetas) throws InterruptedException {
        UserDTO user = new UserDTO(idConductor, "", "", "", "", "", "", "", "", "CONDUCTOR-DOMICILIARIO");
        historial = Robolectric.buildActivity(MainHitorialSeriviciosCondutores.class,
                new Intent(Dispositivo.app(), MainHitorialSeriviciosCondutores.class).putExtra("user_key", user)).setup().get();
        ViewGroup lista = historial.findViewById(R.id.layout_inflate_pedidos);
        // For zero cards the count alone already holds before any reply arrives, so the empty view
        // must also become visible.
        Dispositivo.esperar(() -> lista.getChildCount() == tarjetas
                && (tarjetas > 0 || historial.findViewById(R.id.chatsbacios).getVisibility() == View.VISIBLE));
        return lista;
    }

    private static String texto(View vista, int id) {
        return ((TextView) vista.findViewById(id)).getText().toString();
    }

    @Test
    public void muestraLosPedidosDelMesConCuentaYTotal() throws Exception {
        ViewGroup lista = abrir("7", 3);
        assertEquals("N° Orden: [1001]", texto(lista.getChildAt(0), R.id.numeroOrden));
        assertEquals("Ana Ruiz", texto(lista.getChildAt(0), R.id.textoNombrechat));
        // Card values show unformatted after "$", while the month total uses a thousands dot, as
        // in "$18.000".
        assertEquals("$5000", texto(lista.getChildAt(0), R.id.numsinleer));
        assertEquals("Estado pedido: [Asignado]", texto(lista.getChildAt(0), R.id.nombreTrabajo));
        assertEquals("Estado pedido: [Pendiente]", texto(lista.getChildAt(1), R.id.nombreTrabajo));
        assertEquals("Estado pedido: [Entregado]", texto(lista.getChildAt(2), R.id.nombreTrabajo));
        // The third card's state, Entregado, is drawn in the greenDarkbase colour.
        assertEquals(historial.getColor(R.color.greenDarkbase), ((TextView) lista.getChildAt(2).findViewById(R.id.nombreTrabajo)).getCurrentTextColor());
        assertEquals("[3]", texto(historial.getWindow().getDecorView(), R.id.cantidadServicios));
        assertEquals("$18.000", texto(historial.getWindow().getDecorView(), R.id.valorTrodamientos));
        assertTrue(texto(historial.getWindow().getDecorView(), R.id.corteuno).startsWith("01 "));
        assertEquals(View.GONE, historial.findViewById(R.id.chatsbacios).getVisibility());

        // Reopening replaces the historial field with a new screen for driver 8, whose list is
        // empty.
        abrir("8", 0);
        assertEquals(View.VISIBLE, historial.findViewById(R.id.chatsbacios).getVisibility());
    }

    @Test
    public void elDetalleAgrupaLosProductosYMuestraLaFactura() throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        // Finishes order 1001 directly on the server with a small JPEG, so the detail has an
        // invoice to load. The Base64 text is URL-encoded because it may contain +, / and =, and
        // Base64.DEFAULT adds line breaks.
        Dispositivo.consultar("https://backend.example/wms/rest/service.rest.php", "rest=updateServiceFin&idConductor=7"
                + "&ordernumber=1001&coordenadasCondutor=4.65,-74.06&imgfactura="
                + URLEncoder.encode(Base64.encodeToString(jpeg.toByteArray(), Base64.DEFAULT), "UTF-8"));
        ViewGroup lista = abrir("7", 3);

        // Tapping a card opens the detail popup for that order.
        lista.getChildAt(0).performClick();
        assertEquals(View.VISIBLE, historial.findViewById(R.id.detallePedidoPopup).getVisibility());
        ViewGroup filas = historial.findViewById(R.id.detallePedidosInflater);
        // The order shows two rows: the first, [Ramo de rosas], with quantity 2 and [$90000], and
        // the second with quantity 1, so equal products appear as one row with a count.
        assertEquals(2, filas.getChildCount());
        assertEquals("[Ramo de rosas]", texto(filas.getChildAt(0), R.id.textoNombrechat));
        assertEquals("2", texto(filas.getChildAt(0), R.id.numsinleer));
        assertEquals("[$90000]", texto(filas.getChildAt(0), R.id.valorProductoDetalle));
        assertEquals("1", texto(filas.getChildAt(1), R.id.numsinleer));
        View popup = historial.findViewById(R.id.detallePedidoPopup);
        assertEquals("$95000", texto(popup, R.id.valortotalpedido));
        assertEquals("Nequi", texto(popup, R.id.tipodepago));
        // Payment type Nequi shows its icon and hides the cash one.
        assertEquals(View.VISIBLE, historial.findViewById(R.id.imgnequi).getVisibility());
        assertEquals(View.GONE, historial.findViewById(R.id.imgefectivo).getVisibility());
        assertEquals("Ana Ruiz", texto(popup, R.id.nombreCliente));
        assertEquals("Carrera 15 # 80-10", texto(popup, R.id.direccionpedido));
        ImageView factura = historial.findViewById(R.id.imgservice);
        // The invoice image loads asynchronously, so the looper runs until the ImageView has a
        // drawable.
        Dispositivo.esperar(() -> factura.getDrawable() != null);

        // The first back press only closes the popup; the second finishes the screen.
        historial.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(View.GONE, popup.getVisibility());
        historial.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(historial.isFinishing());
    }

    @Test
    public void cancelarUnPedidoPendienteLoDejaCancelado() throws Exception {
        // The second card is the pending order, the one whose detail shows the cancel button.
        abrir("7", 3).getChildAt(1).performClick();
        View cancelar = historial.findViewById(R.id.cancelarservicio);
        assertEquals(View.VISIBLE, cancelar.getVisibility());

        cancelar.performClick();
        AlertDialog dialogo = (AlertDialog) ShadowDialog.getLatestDialog();
        dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The cancel reply changes nothing on screen, so the looper runs for a fixed time.
        // Reopening then reloads from the server, where the order now reads Cancelado.
        shadowOf(Looper.getMainLooper()).idle();
        Dispositivo.esperarRespuestas();

        assertEquals("Estado pedido: [Cancelado]", texto(abrir("7", 3).getChildAt(1), R.id.nombreTrabajo));
    }

    @Test
    public void continuarAbreElPedidoEnServicio() throws Exception {
        // The first card is the assigned order 1001; continuing starts MainInService with its data
        // as string extras, plus the user.
        abrir("7", 3).getChildAt(0).performClick();

        historial.findViewById(R.id.continueservice).performClick();
        Intent servicio = Dispositivo.siguiente();
        assertEquals(MainInService.class.getName(), servicio.getComponent().getClassName());
        assertEquals("1001", servicio.getStringExtra("ordernumber"));
        assertEquals("4.6683", servicio.getStringExtra("destination_mDestinoLat"));
        assertEquals("Calle 10 # 5-20", servicio.getStringExtra("nombreSucursal"));
        assertEquals("95000", servicio.getStringExtra("ValorTotalPedido"));
        assertNotNull(servicio.getParcelableExtra("user_key"));
    }

    @Test
    public void elPieVuelveAlMenuYAbreLosAjustes() throws Exception {
        // Driver 8 has no orders, so only the footer is exercised.
        abrir("8", 0);

        historial.findViewById(R.id.setinggs).performClick();
        Intent ajustes = Dispositivo.siguiente();
        assertEquals(MainSetings.class.getName(), ajustes.getComponent().getClassName());
        // Settings receive the same user, with id "8".
        assertEquals("8", ((UserDTO) ajustes.getParcelableExtra("user_key")).getUsuario());
        historial.findViewById(R.id.home_).performClick();
        // Home only has to finish the history screen; no started activity is checked.
        assertTrue(historial.isFinishing());
    }
}
