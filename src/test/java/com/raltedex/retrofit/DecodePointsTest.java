/*
 * Checks that DecodePoints.decodePoly turns one encoded polyline string into exactly three LatLng
 * points, comparing each point's latitude and longitude in order.
 */
package com.raltedex.retrofit;

import static org.junit.Assert.assertEquals;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;

import java.util.List;

public class DecodePointsTest {

    @Test
    public void decodificaLaPolilineaDeUnaRuta() {
        List<LatLng> puntos = DecodePoints.decodePoly("_p~iF~ps|U_ulLnnqC_mqNvxq`@");

        assertEquals(3, puntos.size());
        // The 1e-9 tolerance allows only floating-point rounding, so any wrong decoded digit or
        // point order fails the test.
        assertEquals(38.5, puntos.get(0).latitude, 1e-9);
        assertEquals(-120.2, puntos.get(0).longitude, 1e-9);
        assertEquals(40.7, puntos.get(1).latitude, 1e-9);
        assertEquals(-120.95, puntos.get(1).longitude, 1e-9);
        assertEquals(43.252, puntos.get(2).latitude, 1e-9);
        assertEquals(-126.453, puntos.get(2).longitude, 1e-9);
    }
}
