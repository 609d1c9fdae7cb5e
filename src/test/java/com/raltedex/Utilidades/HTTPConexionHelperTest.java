/*
 * Checks that compararVersiones compares each dotted part as a number. "0.3.10" beats "0.3.3" even
 * though it sorts lower as text, and a missing part counts as zero, so "1.2" equals "1.2.0".
 */
package com.raltedex.Utilidades;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HTTPConexionHelperTest {

    @Test
    public void compararVersionesComparaCadaParteComoNumero() {
        HTTPConexionHelper helper = new HTTPConexionHelper(null);
        assertEquals(0, helper.compararVersiones("0.3.3", "0.3.3"));
        assertEquals(0, helper.compararVersiones("1.2", "1.2.0"));
        assertEquals(1, helper.compararVersiones("0.3.10", "0.3.3"));
        assertEquals(-1, helper.compararVersiones("0.3.3", "0.3.10"));
        assertEquals(-1, helper.compararVersiones("0.9.9", "1.0"));
    }
}
