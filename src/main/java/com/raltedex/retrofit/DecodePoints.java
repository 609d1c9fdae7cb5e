package com.raltedex.retrofit;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * Decodes the Directions API's overview_polyline.points (Google's encoded polyline format) into
 * map points.
 */
public class DecodePoints {

    public static List<LatLng> decodePoly(String encoded) {
        List<LatLng> puntos = new ArrayList<>();
        int indice = 0;
        int lat = 0;
        int lng = 0;
        while (indice < encoded.length()) {
            int[] resultado = siguienteValor(encoded, indice);
            lat += resultado[0];
            resultado = siguienteValor(encoded, resultado[1]);
            lng += resultado[0];
            indice = resultado[1];
            puntos.add(new LatLng(lat / 1E5, lng / 1E5));
        }
        return puntos;
    }

    /**
     * Reads one signed value in 5-bit chunks starting at indice; returns the value and the index
     * after it.
     */
    private static int[] siguienteValor(String encoded, int indice) {
        int resultado = 0;
        int desplazamiento = 0;
        int b;
        do {
            b = encoded.charAt(indice++) - 63;
            resultado |= (b & 0x1f) << desplazamiento;
            desplazamiento += 5;
        } while (b >= 0x20);
        int valor = (resultado & 1) != 0 ? ~(resultado >> 1) : (resultado >> 1);
        return new int[]{valor, indice};
    }
}
