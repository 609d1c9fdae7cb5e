/*
 * Robolectric tests for the updater screen, opened in abrir with version 0.4.0 in APP_VERCION
 * after Dispositivo.temaGuardado. The first test follows the install path. On start the screen
 * asks for the unknown-sources permission, and once the result comes back with installs allowed it
 * enqueues a download. Download-complete broadcasts with failed and then successful status follow,
 * and only the successful one opens the APK through the file provider; destroy then leaves no
 * receiver. The second test checks that the store button picks its URI by the apps installed for
 * https and market.
 */
package com.raltedex.arctrasnporte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainUpdaterTest {

    private ActivityController<MainUpdater> controller;
    private MainUpdater updater;

    @Before
    public void abrir() {
        Dispositivo.temaGuardado();
        // setup runs the whole lifecycle, so the permission request made on start is already
        // queued when a test begins.
        controller = Robolectric.buildActivity(MainUpdater.class,
                new Intent(Dispositivo.app(), MainUpdater.class).putExtra("APP_VERCION", "0.4.0")).setup();
        updater = controller.get();
    }

    @Test
    public void conPermisoDescargaLaVersionYAlTerminarLaInstala() {
        // One shared storage, as on a device: Robolectric keeps the public folders apart from it.
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
        // The label wraps the APP_VERCION value in brackets after Version N:.
        assertEquals("Version N: [0.4.0]", ((TextView) updater.findViewById(R.id.numeroVercion)).getText().toString());
        ShadowActivity.IntentForResult permiso = shadowOf(updater).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, permiso.intent.getAction());
        // The request points at this app's own package URI.
        assertEquals("package:com.raltedex.arctrasnporte", permiso.intent.getData().toString());

        // Installs are allowed before RESULT_OK is delivered, which is what lets the result lead
        // to the download.
        shadowOf(updater.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(updater).receiveResult(permiso.intent, Activity.RESULT_OK, null);
        ShadowDownloadManager descargas = shadowOf((DownloadManager) updater.getSystemService(Context.DOWNLOAD_SERVICE));
        // Exactly one download request is enqueued.
        assertEquals(1, descargas.getRequestCount());
        ShadowDownloadManager.ShadowRequest descarga = shadowOf(descargas.getRequest(0));
        assertEquals("https://downloads.example/apks/app.apk", descarga.getUri().toString());
        assertEquals("Actualización 0.4.0 de aplicación.", descarga.getTitle().toString());
        // The file name carries the version, app-0.4.0.apk, inside the public Download folder.
        assertTrue(descarga.getDestination().getPath().endsWith("/Download/app-0.4.0.apk"));

        // A failed download installs nothing; the one that finished is installed.
        Intent terminada = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L);
        // The same broadcast is sent twice with only the stored status changed, so the status
        // alone decides whether to install.
        descarga.setStatus(DownloadManager.STATUS_FAILED);
        updater.sendBroadcast(terminada);
        // Idling delivers the broadcast to the registered receiver.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(updater).getNextStartedActivity().getAction());
        assertNull(shadowOf(updater).getNextStartedActivity());
        descarga.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        updater.sendBroadcast(terminada);
        shadowOf(Looper.getMainLooper()).idle();
        Intent instalar = shadowOf(updater).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, instalar.getAction());
        // The install intent uses the APK MIME type and a content URI from the app's file
        // provider, with read permission granted so the installer can open the file.
        assertEquals("application/vnd.android.package-archive", instalar.getType());
        assertEquals("com.raltedex.arctrasnporte.fileprovider", instalar.getData().getAuthority());
        assertTrue(instalar.getData().getPath().endsWith("/app-0.4.0.apk"));
        assertTrue((instalar.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        controller.pause().stop().destroy();
        // After destroy, no receiver for download completion may remain.
        assertFalse(shadowOf(Dispositivo.app()).hasReceiverForIntent(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)));
    }

    @Test
    public void elBotonDeLaTiendaAbreLaTiendaOLaPagina() {
        // Takes the permission request queued at setup, so the next started activity checked is
        // the one from the store click.
        shadowOf(updater).getNextStartedActivityForResult();
        // With checkActivities on, a start fails unless an installed app handles the intent, so
        // the installed apps decide which URI the button uses.
        shadowOf(Dispositivo.app()).checkActivities(true);
        Dispositivo.instalarApp("com.example.navegador", Intent.ACTION_VIEW, "https");

        // With only an https handler, the button falls back to the web store page.
        updater.findViewById(R.id.updater_btnOnGoogleplay).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=com.raltedex.arctrasnporte",
                shadowOf(updater).getNextStartedActivity().getData().toString());

        // Once a market handler is installed, the button switches to the market URI.
        Dispositivo.instalarApp("com.example.tienda", Intent.ACTION_VIEW, "market");
        updater.findViewById(R.id.updater_btnOnGoogleplay).performClick();
        assertEquals("market://details?id=com.raltedex.arctrasnporte",
                shadowOf(updater).getNextStartedActivity().getData().toString());
    }
}
