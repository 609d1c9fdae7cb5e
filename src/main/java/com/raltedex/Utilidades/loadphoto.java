package com.raltedex.Utilidades;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

/**
 * Prepares invoice photos for upload: scales them down and encodes them as Base64 JPEG text.
 */
public class loadphoto {

    Context mContext;

    public loadphoto(Context context) {
        this.mContext = context;
    }

    /**
     * Scales the bitmap so its longer side is at most maximo, keeping the aspect ratio. A smaller
     * bitmap is returned as it is.
     */
    public Bitmap RenderImagen(Bitmap imagen, int maximo) {
        int ancho = imagen.getWidth();
        int alto = imagen.getHeight();
        if (ancho <= maximo && alto <= maximo) {
            return imagen;
        }
        float escala = (float) maximo / Math.max(ancho, alto);
        return Bitmap.createScaledBitmap(imagen, Math.max(1, Math.round(ancho * escala)), Math.max(1, Math.round(alto * escala)), true);
    }

    public String getStringImagen(Bitmap imagen) {
        ByteArrayOutputStream salida = new ByteArrayOutputStream();
        imagen.compress(Bitmap.CompressFormat.JPEG, 90, salida);
        return Base64.encodeToString(salida.toByteArray(), Base64.DEFAULT);
    }
}
