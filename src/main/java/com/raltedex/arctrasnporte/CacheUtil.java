/*
 * Deletes every entry under the app's cache directory, depth first, and leaves the directory
 * itself in place.
 */
package com.raltedex.arctrasnporte;

import android.content.Context;

import java.io.File;

/**
 * Empties the app's cache directory; the splash calls it on every start.
 */
public class CacheUtil {

    public static void clearCache(Context context) {
        File[] archivos = context.getCacheDir().listFiles();
        if (archivos != null) {
            for (File archivo : archivos) {
                borrar(archivo);
            }
        }
    }

    private static void borrar(File archivo) {
        // listFiles gives null for a plain file, which ends the recursion; children are removed
        // first because File.delete fails on a non-empty directory.
        File[] hijos = archivo.listFiles();
        if (hijos != null) {
            for (File hijo : hijos) {
                borrar(hijo);
            }
        }
        archivo.delete();
    }
}
