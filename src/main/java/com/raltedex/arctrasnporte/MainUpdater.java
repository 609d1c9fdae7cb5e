/*
 * Shows the update screen that the splash opens with a version number, painted in the colours the
 * splash stored. It then downloads and installs a new APK. If the app may not install packages
 * yet, it first opens the system permission screen and downloads only when that permission comes
 * back granted. DownloadManager saves the file to the public Downloads folder, and a receiver
 * registered at enqueue time installs it when that same download finishes successfully. A button
 * also opens the store listing, in the store app or else the web page.
 */
package com.raltedex.arctrasnporte;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.File;

public class MainUpdater extends AppCompatActivity {

    /**
     * Version from the intent extra. It is used in both the download file name and the install
     * path, so the two always match.
     */
    String APP_VERCION_DOWNLOAD = "";
    TextView numeroVercion = null;
    LinearLayout updaterLayout = null;
    SharedPreferences configApp = null;
    ImageView updater_btnOnGoogleplay = null;

    /**
     * Id returned by enqueue, used to ignore completion broadcasts for other downloads.
     */
    private long downloadReference;
    private DownloadReceiver downloadReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_updater);

        updaterLayout = findViewById(R.id.updaterLayout);
        numeroVercion = findViewById(R.id.numeroVercion);
        updater_btnOnGoogleplay = findViewById(R.id.updater_btnOnGoogleplay);

        //LEGIMOS LAS PREFERENCIAS DE CONFIGURACION
        configApp = getSharedPreferences("configApp", Context.MODE_PRIVATE);

        //LLAMADA A LA FUNCION PARA COLOCAR LOS PROPERTIES EN EL CONTENEDOR
        int APP_COLOR_HEADER = Color.parseColor(configApp.getString("header-control-color", ""));
        onColorSetings(updaterLayout);
        LinearLayout headerLayout = findViewById(R.id.headerLayout);
        // Cambiar el color de fondo del LinearLayout
        headerLayout.setBackgroundColor(APP_COLOR_HEADER);

        // getStringExtra returns null when the extra is missing; string concatenation then shows
        // "null" and names the file app-null.apk.
        APP_VERCION_DOWNLOAD = getIntent().getStringExtra("APP_VERCION");
        numeroVercion.setText("Version N: [" + APP_VERCION_DOWNLOAD + "]");


        // Without this permission the system will not let the app hand an APK to the installer, so
        // the settings screen is opened first.
        if (!getPackageManager().canRequestPackageInstalls()) {
            // The data URI is "package:" followed by this app's package name, so the settings
            // screen opens for this app. Code 123 is matched in onActivityResult.
            startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).setData(Uri.parse(String.format("package:%s", getPackageName()))), 123);

        } else {

            downloadNewVersion("https://downloads.example/apks/app.apk");
        }


        //SI EL EL BOTON DESGARGAR DE PLAY STORE
        updater_btnOnGoogleplay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                try {
                    // The market scheme needs a store app; if none can handle it,
                    // ActivityNotFoundException switches to the web listing.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.raltedex.arctrasnporte")));
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.raltedex.arctrasnporte")));
                }
            }
        });
    }

    /**
     * Deletes only the direct entries of the folder and ignores each delete result. File.delete
     * does not remove a subdirectory that still has contents.
     */
    public void deleteFiles(String path) {
        File directory = new File(path);
        if (directory.exists()) {
            File[] files = directory.listFiles();
            // listFiles devuelve null si la ruta no es un directorio
            if (files != null) {
                for (File file : files) {
                    file.delete();
                }
            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        System.out.println("fgsdfgsdfgsdfgsdfgsdfg");
        if (requestCode == 123) {
            // If the user came back without granting the permission, nothing is downloaded and the
            // screen simply stays open.
            if (getPackageManager().canRequestPackageInstalls()) {
                // La app ahora tiene permiso para instalar paquetes de fuentes desconocidas
                // Puedes proceder a descargar la actualización desde la URL
                downloadNewVersion("https://downloads.example/apks/app.apk");
            }
        }
    }


    private void downloadNewVersion(String downloadUrl) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadUrl));
        request.setDescription("Descargando versión " + APP_VERCION_DOWNLOAD + " de aplicación desde downloads.example");
        request.setTitle("Actualización " + APP_VERCION_DOWNLOAD + " de aplicación.");
        request.allowScanningByMediaScanner();
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // For version 0.3.4 the file becomes Downloads/app-0.3.4.apk, the same path
        // installNewVersion rebuilds.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "app" + "-" + APP_VERCION_DOWNLOAD + ".apk");

        DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        downloadReference = manager.enqueue(request);

        // Registrar el receptor para recibir el evento de finalización de descarga
        downloadReceiver = new DownloadReceiver();
        // The field holds the most recently registered receiver, which onDestroy unregisters.
        registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    private class DownloadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Instalar la nueva versión de la aplicación, solo si esta descarga terminó bien
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            Cursor cursor = ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).query(new DownloadManager.Query().setFilterById(id));
            // A missing id extra gives -1, which never equals a real reference. The status check
            // prevents installing a failed download. The cursor is closed in every case.
            if (id == downloadReference && cursor.moveToFirst()
                    && cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) {
                installNewVersion();
            }
            cursor.close();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Anular el registro del receptor cuando se destruye la actividad
        if (downloadReceiver != null) {
            // Null when no download was ever started, for example when the permission was refused.
            unregisterReceiver(downloadReceiver);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    private void installNewVersion() {
        Toast.makeText(getApplicationContext(), "Descarga completa.", Toast.LENGTH_LONG).show();
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/app" + "-" + APP_VERCION_DOWNLOAD + ".apk");
        // The authority must match the FileProvider declared for this app. The content URI lets
        // the installer read the file without a raw file path.
        Uri apkUri = FileProvider.getUriForFile(this, "com.raltedex.arctrasnporte.fileprovider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        // setFlags replaces every flag and addFlags adds one, so this order keeps both NEW_TASK
        // and the read grant.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
    }

    //COLOR SISTEMA
    public void onColorSetings(LinearLayout viewG) {

        // Same background as the splash screen uses (a white curved shape under a four-colour
        // diagonal gradient from the stored preferences), here without the fade-in animation.
        Path path = new Path();
        path.moveTo(0, 0);
        path.lineTo(0, 400);
        path.quadTo(300, 700, 600, 400);
        path.lineTo(600, 0);
        path.lineTo(0, 0);
        path.close();

        ShapeDrawable shapeDrawable = new ShapeDrawable(new PathShape(path, 600, 400));
        shapeDrawable.getPaint().setColor(Color.parseColor("#ffffff"));

        GradientDrawable bgGradient = new GradientDrawable();
        bgGradient.setGradientType(GradientDrawable.RECTANGLE);
        bgGradient.setOrientation(GradientDrawable.Orientation.TL_BR);

        // posición del centro del gradiente dentro de la forma
        bgGradient.setGradientCenter(0.1f, 1.0f);

        // colores del gradiente
        int[] colors = new int[]{
                Color.parseColor(configApp.getString("gradient-control-color1", "")),
                Color.parseColor(configApp.getString("gradient-control-color2", "")),
                Color.parseColor(configApp.getString("gradient-control-color3", "")),
                Color.parseColor(configApp.getString("gradient-control-color4", ""))
        };
        bgGradient.setColors(colors);

        Drawable[] layers = new Drawable[2];
        layers[0] = shapeDrawable;
        layers[1] = bgGradient;

        LayerDrawable layerDrawable = new LayerDrawable(layers);

        viewG.setBackground(layerDrawable);
    }
}
