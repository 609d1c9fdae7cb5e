/*
 * Robolectric tests for the driver menu. abrir builds a UserDTO from a conductor id and a role and
 * opens the menu with it as user_key. It hands the verified map to onMapReady after create, runs
 * the rest of the lifecycle and delivers one GPS fix, leaving controller and menu for the test. In
 * these tests conductor 7 ends up with order 1001 and conductor 8 with none. The DOMICILIARIO role
 * jumps straight to the service screen, while TRANSPORTE shows the service card and waits for
 * accept; other tests cover the state toggle, the navigation pointer and the footer buttons.
 */
package com.raltedex.arctrasnporte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.PolylineOptions;
import com.raltedex.Utilidades.UserDTO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainMenuConductorTest {

    /**
     * Courier role string; the tests for the other flow pass the literal TRANSPORTE instead.
     */
    private static final String DOMICILIARIO = "CONDUCTOR-DOMICILIARIO";

    /**
     * Fresh map from Dispositivo.mapa for each test, checked afterwards with Mockito verify.
     */
    private GoogleMap mapa;
    private ActivityController<MainMenuConductor> controller;
    private MainMenuConductor menu;

    @Before
    public void encender() throws Exception {
        Dispositivo.encender();
        Dispositivo.temaGuardado();
        // Permission is granted before any activity opens, so the fix simulated in abrir can reach
        // the menu.
        shadowOf(Dispositivo.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        mapa = Dispositivo.mapa();
    }

    /** Opens the menu as the login does, hands it the map and delivers a location fix. */
    private void abrir(String idConductor, String idioma) {
        UserDTO user = new UserDTO(idConductor, "", "Carlos Pérez", "", "", "", "", "", "", idioma);
        Intent intent = new Intent(Dispositivo.app(), MainMenuConductor.class).putExtra("user_key", user);
        controller = Robolectric.buildActivity(MainMenuConductor.class, intent).create();
        menu = controller.get();
        // The map goes in before start and postCreate, so anything drawn during those steps
        // already has it.
        menu.onMapReady(mapa);
        // The chain is spelled out instead of using setup so onMapReady can sit between create and
        // start; postCreate is included because setup would run it too.
        controller.start().postCreate(null).resume().visible();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(4.65);
        fix.setLongitude(-74.06);
        // The fix at 4.65,-74.06 arrives after resume, and idling the main looper delivers it and
        // runs whatever it posts.
        shadowOf((LocationManager) menu.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String texto(int id) {
        return ((TextView) menu.findViewById(id)).getText().toString();
    }

    @Test
    public void elDomiciliarioConPedidoAsignadoVeLaRutaYEntraAlServicio() throws Exception {
        abrir("7", DOMICILIARIO);

        // A courier with an assigned order is sent to the service screen with no click, and the
        // order travels as string extras.
        Intent servicio = Dispositivo.siguiente();
        assertEquals(MainInService.class.getName(), servicio.getComponent().getClassName());
        assertEquals("1001", servicio.getStringExtra("ordernumber"));
        assertEquals("Ana Ruiz", servicio.getStringExtra("nombrecliente"));
        assertEquals("3001234567", servicio.getStringExtra("telefono"));
        assertEquals("95000", servicio.getStringExtra("ValorTotalPedido"));
        assertEquals("Calle 10 # 5-20", servicio.getStringExtra("nombreSucursal"));
        assertEquals("sucursal-centro.png", servicio.getStringExtra("url_icono"));
        assertEquals("4.6097", servicio.getStringExtra("origin_mOriginLat"));
        assertEquals("-74.055", servicio.getStringExtra("destination_mDestinoLng"));
        // The menu itself still shows the destination address behind the started screen.
        assertEquals("Carrera 15 # 80-10", texto(R.id.destinodireccion));

        verify(mapa).addMarker(argThat(marcador -> "Origen".equals(marcador.getTitle())));
        verify(mapa).addMarker(argThat(marcador -> "Destino".equals(marcador.getTitle())));
        // The route is drawn later, so the test waits for the single addPolyline call before
        // checking its points.
        Dispositivo.esperar(() -> Dispositivo.veces(mapa, "addPolyline") == 1);
        // Exactly two points with the origin first: latitude 4.6097 at index 0 and longitude
        // -74.055 at index 1, compared within 1e-5 because they pass through doubles.
        verify(mapa).addPolyline(argThat((PolylineOptions ruta) -> ruta.getPoints().size() == 2
                && Math.abs(ruta.getPoints().get(0).latitude - 4.6097) < 1e-5
                && Math.abs(ruta.getPoints().get(1).longitude + 74.055) < 1e-5));
    }

    @Test
    public void sinPedidoElEstadoDelServidorMandaYElCambioQuedaGuardado() throws Exception {
        long hilos = Dispositivo.hilosDeRed();
        abrir("8", DOMICILIARIO);
        // With no order, the server's state sets the label, which is Inactivo for conductor 8.
        Dispositivo.esperar(() -> texto(R.id.textActiidad).equals("Inactivo"));

        // The click flips the label at once, before any reply; esperarRespuestas then waits for
        // the toggle's request to finish.
        menu.findViewById(R.id.LayoutActividad).performClick();
        assertEquals("Activo", texto(R.id.textActiidad));
        Dispositivo.esperarRespuestas();

        // The next poll reads the driver's state back from the server.
        ((TextView) menu.findViewById(R.id.textActiidad)).setText("");
        // Blanking the label and advancing five seconds proves that Activo comes from a fresh
        // poll, not from the earlier click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Dispositivo.esperar(() -> texto(R.id.textActiidad).equals("Activo"));
        // Conductor 8 has no order, so no screen is started.
        assertNull(shadowOf(Dispositivo.app()).getNextStartedActivity());
        // Every poll and toggle goes through one request queue.
        assertTrue(Dispositivo.hilosDeRed() - hilos <= 4);

        LocationManager ubicacion = (LocationManager) menu.getSystemService(Context.LOCATION_SERVICE);
        controller.pause().stop().destroy();
        // Once destroyed, the menu must leave no location listener registered.
        assertTrue(shadowOf(ubicacion).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void elTransportadorVeElServicioYLoAcepta() throws Exception {
        // The same conductor 7 with TRANSPORTE does not jump ahead; the service card becomes
        // visible and the no-service layer is gone.
        abrir("7", "TRANSPORTE");
        Dispositivo.esperar(() -> menu.findViewById(R.id.LayoutinfoService).getVisibility() == View.VISIBLE);
        assertEquals("Carrera 15 # 80-10", texto(R.id.destinodireccion));
        assertEquals(View.GONE, menu.findViewById(R.id.capaSinServicio).getVisibility());

        // Accepting sends the same order extras to the service screen.
        menu.findViewById(R.id.acceptservice).performClick();
        Intent servicio = Dispositivo.siguiente();
        assertEquals(MainInService.class.getName(), servicio.getComponent().getClassName());
        assertEquals("4.6683", servicio.getStringExtra("destination_mDestinoLat"));
        assertEquals("Calle 10 # 5-20", servicio.getStringExtra("origin_mdirecction"));
    }

    @Test
    public void elPunteroAbreLaNavegacionHaciaElDestino() throws Exception {
        // A maps app that handles google.navigation URIs is registered so the intent can resolve.
        Dispositivo.instalarApp("com.google.android.apps.maps", Intent.ACTION_VIEW, "google.navigation");
        abrir("7", "TRANSPORTE");
        Dispositivo.esperar(() -> menu.findViewById(R.id.LayoutinfoService).getVisibility() == View.VISIBLE);

        menu.findViewById(R.id.punteroGPS).performClick();
        Intent intent = Dispositivo.siguiente();
        assertEquals("com.google.android.apps.maps", intent.getPackage());
        // The query is the destination latitude, a comma and a space, then the longitude, followed
        // by mode=l and avoid=tf; 4.6683 and -74.055 give the string checked here.
        assertEquals("google.navigation:q=4.6683, -74.055&mode=l&avoid=tf", intent.getData().toString());
        // Opening navigation must leave the app's own process running.
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void sinServicioElPunteroNoNavega() throws Exception {
        Dispositivo.instalarApp("com.google.android.apps.maps", Intent.ACTION_VIEW, "google.navigation");
        abrir("8", "TRANSPORTE");
        // Waiting for pending replies means the click happens after the menu knows there is no
        // service.
        Dispositivo.esperarRespuestas();

        menu.findViewById(R.id.punteroGPS).performClick();
        // Without a service the pointer starts nothing, even with the maps app installed.
        assertNull(shadowOf(Dispositivo.app()).getNextStartedActivity());
    }

    @Test
    public void elPieAbreElHistorialYLosAjustesConElUsuario() throws Exception {
        abrir("8", DOMICILIARIO);

        // Both footer buttons forward the same user_key, so each next screen sees conductor 8.
        menu.findViewById(R.id.historial_btn).performClick();
        Intent historial = Dispositivo.siguiente();
        assertEquals(MainHitorialSeriviciosCondutores.class.getName(), historial.getComponent().getClassName());
        assertEquals("8", ((UserDTO) historial.getParcelableExtra("user_key")).getUsuario());
        menu.findViewById(R.id.setinggs).performClick();
        Intent ajustes = Dispositivo.siguiente();
        assertEquals(MainSetings.class.getName(), ajustes.getComponent().getClassName());
        assertEquals("8", ((UserDTO) ajustes.getParcelableExtra("user_key")).getUsuario());
    }
}
