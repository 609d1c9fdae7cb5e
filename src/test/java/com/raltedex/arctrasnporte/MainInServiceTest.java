/*
 * Robolectric tests for the in-service screen. Each one builds the intent from pedido for order
 * 1001 and opens it with abrir, which keeps the created activity in servicio for texto and the
 * view lookups. One test checks how the header, texts and detail card follow the customer fields.
 * Another passes the Mockito-verified map to onMapReady before start, then feeds a GPS fix and
 * follows the continue button to the finish screen. The others press the dial button and the
 * active-orders list, and every test first runs Dispositivo.encender and Dispositivo.temaGuardado.
 */
package com.raltedex.arctrasnporte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.raltedex.Utilidades.UserDTO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainInServiceTest {

    /**
     * User passed as user_key in every pedido intent; its first argument is what getUsuario
     * returns and its last is the role string, with the other text fields empty.
     */
    private static final UserDTO DOMICILIARIO = new UserDTO("7", "", "Carlos Pérez", "", "", "", "", "", "",
            "CONDUCTOR-DOMICILIARIO");

    /**
     * Set again by each abrir call, so after a second abrir the texto helper reads from the newer
     * screen.
     */
    private MainInService servicio;

    @Before
    public void encender() throws Exception {
        Dispositivo.encender();
        Dispositivo.temaGuardado();
    }

    /** The extras of order 1001 as the menu's courier poll passes them. */
    private static Intent pedido(String nombrecliente, String idCliente) {
        // Coordinates and amounts travel as strings and are compared as strings, so
        // ValorTotalPedido 95000 shows as Valor Pedido: $95000; nombreSucursal repeats the origin
        // address, which is why the branch marker title checked later is that text in brackets.
        return new Intent(Dispositivo.app(), MainInService.class)
                .putExtra("origin_mOriginLat", "4.6097").putExtra("origin_mOriginLng", "-74.0817")
                .putExtra("destination_mDestinoLat", "4.6683").putExtra("destination_mDestinoLng", "-74.055")
                .putExtra("origin_mdirecction", "Calle 10 # 5-20").putExtra("destination_mdirecction", "Carrera 15 # 80-10")
                .putExtra("ordernumber", "1001").putExtra("descripcion", "Ramo de rosas")
                .putExtra("idCliente", idCliente).putExtra("nombrecliente", nombrecliente)
                .putExtra("telefono", "3001234567").putExtra("nombreSucursal", "Calle 10 # 5-20")
                .putExtra("url_icono", "sucursal-centro.png").putExtra("ValorTotalPedido", "95000")
                .putExtra("user_key", DOMICILIARIO);
    }

    private ActivityController<MainInService> abrir(Intent intent) {
        // Only create runs here, so each caller picks the remaining lifecycle steps; the map test
        // needs that gap to call onMapReady before start.
        ActivityController<MainInService> controller = Robolectric.buildActivity(MainInService.class, intent).create();
        servicio = controller.get();
        return controller;
    }

    private String texto(int id) {
        // The cast means an id pointing at a non-text view throws ClassCastException instead of
        // returning text.
        return ((TextView) servicio.findViewById(id)).getText().toString();
    }

    @Test
    public void muestraElPedidoSegunElCliente() {
        // With a non-empty name, the name heads the customer text, followed by a blank line and
        // the description, and the destination text gets a leading space.
        abrir(pedido("Ana Ruiz", "57")).start().resume().visible();
        assertEquals("Ana Ruiz\n\nDescripcion:\nRamo de rosas", texto(R.id.nombreClienteService));
        assertEquals("Valor Pedido: $95000", texto(R.id.valorPedidoServicio));
        assertEquals("Calle 10 # 5-20", texto(R.id.txtOrigi));
        assertEquals(" Carrera 15 # 80-10", texto(R.id.txtDestino));
        // The header background must be a ColorDrawable, and its color must be the one the splash
        // test stores under header-control-color.
        assertEquals(Color.parseColor("#00578e"), ((ColorDrawable) servicio.findViewById(R.id.headerLayout).getBackground()).getColor());
        assertEquals(View.VISIBLE, servicio.findViewById(R.id.cardDetallepedido).getVisibility());

        // A second screen with an empty name and idCliente 90: the phone takes the name's place,
        // and the destination line shows the phone with a +57 prefix instead of the address.
        abrir(pedido("", "90")).start().resume().visible();
        assertEquals("3001234567\n\nDescripcion:\nRamo de rosas", texto(R.id.nombreClienteService));
        assertEquals("+57 3001234567", texto(R.id.txtDestino));
    }

    @Test
    public void elMapaMuestraLaSucursalElDestinoYLaRutaYSigueAlConductor() throws Exception {
        // Fine-location permission is granted before the activity is created, so it can receive
        // the simulated fix later.
        shadowOf(Dispositivo.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        GoogleMap mapa = Dispositivo.mapa();
        // The baseline is read before the screen opens, so the later difference counts only what
        // this screen starts.
        long hilos = Dispositivo.hilosDeRed();
        ActivityController<MainInService> controller = abrir(pedido("Ana Ruiz", "57"));
        // The map is handed over after create and before start, the order the marker checks below
        // depend on.
        servicio.onMapReady(mapa);
        controller.start().resume().visible();

        // The destination marker is checked at once, while the route and the second marker are
        // awaited, because they come in later.
        verify(mapa).addMarker(argThat(marcador -> "Destino".equals(marcador.getTitle())));
        // Waiting on call counts instead of verifying straight away; two addMarker calls means the
        // destination plus the branch marker.
        Dispositivo.esperar(() -> Dispositivo.veces(mapa, "addPolyline") == 1);
        Dispositivo.esperar(() -> Dispositivo.veces(mapa, "addMarker") == 2);
        // The branch marker's title is nombreSucursal in brackets, and it sits at the origin
        // latitude 4.6097.
        verify(mapa).addMarker(argThat(marcador -> "[Calle 10 # 5-20]".equals(marcador.getTitle())
                && marcador.getPosition().latitude == 4.6097));

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(4.65);
        fix.setLongitude(-74.06);
        // Idling the main looper after the simulated fix lets the listener store it before the
        // continue button reads it.
        shadowOf((LocationManager) servicio.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        servicio.findViewById(R.id.btnContinuarConductor).performClick();
        Intent fin = Dispositivo.siguiente();
        assertEquals(MainFinService.class.getName(), fin.getComponent().getClassName());
        // The driver position is sent as latitude and longitude joined by a comma: 4.65 and -74.06
        // give 4.65,-74.06.
        assertEquals("4.65,-74.06", fin.getStringExtra("coordenadasCondutor"));
        assertEquals("1001", fin.getStringExtra("ordernumber"));
        assertEquals("95000", fin.getStringExtra("ValorTotalPedido"));

        // The polls share one request queue, and leaving the screen stops the location updates.
        assertTrue(Dispositivo.hilosDeRed() - hilos <= 4);
        // The LocationManager is fetched before destroy so its listener list can still be
        // inspected afterwards.
        LocationManager ubicacion = (LocationManager) servicio.getSystemService(Context.LOCATION_SERVICE);
        controller.pause().stop().destroy();
        assertTrue(shadowOf(ubicacion).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void marcaAlTelefonoDelCliente() throws Exception {
        // A dialer that handles tel URIs is registered so the ACTION_DIAL intent can resolve.
        Dispositivo.instalarApp("com.android.dialer", Intent.ACTION_DIAL, "tel");
        abrir(pedido("Ana Ruiz", "57")).start().resume().visible();

        servicio.findViewById(R.id.marcadorTEll).performClick();
        Intent llamada = Dispositivo.siguiente();
        assertEquals(Intent.ACTION_DIAL, llamada.getAction());
        // The telefono extra gets the +57 prefix with no spaces inside the tel URI.
        assertEquals("tel:+573001234567", llamada.getData().toString());
    }

    @Test
    public void laListaDePedidosActivosAbreElPedidoTocado() throws Exception {
        abrir(pedido("Ana Ruiz", "57")).start().resume().visible();

        // The cards arrive from a response after the panel opens, hence the wait for exactly one
        // child.
        servicio.findViewById(R.id.btn_servicios_activos).performClick();
        assertEquals(View.VISIBLE, servicio.findViewById(R.id.listadeservicios).getVisibility());
        ViewGroup lista = servicio.findViewById(R.id.iflateservicios);
        Dispositivo.esperar(() -> lista.getChildCount() == 1);
        View tarjeta = lista.getChildAt(0);
        assertEquals("N° Orden: [1001]", ((TextView) tarjeta.findViewById(R.id.numeroOrden)).getText().toString());
        assertEquals("Estado pedido: [Asignado]", ((TextView) tarjeta.findViewById(R.id.nombreTrabajo)).getText().toString());
        // An assigned order shows its state in the orangebase color.
        assertEquals(servicio.getColor(R.color.orangebase), ((TextView) tarjeta.findViewById(R.id.nombreTrabajo)).getCurrentTextColor());
        assertEquals("1", texto(R.id.nserviciosAvtivos));

        // Tapping a card reopens this same activity with that order's extras and the user, so the
        // screen can switch between active orders.
        tarjeta.performClick();
        Intent otro = Dispositivo.siguiente();
        assertEquals(MainInService.class.getName(), otro.getComponent().getClassName());
        assertEquals("1001", otro.getStringExtra("ordernumber"));
        assertEquals("-74.0817", otro.getStringExtra("origin_mOriginLng"));
        assertEquals("Calle 10 # 5-20", otro.getStringExtra("nombreSucursal"));
        assertTrue(otro.hasExtra("user_key"));
    }
}
