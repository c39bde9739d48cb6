/*
 * Robolectric tests of the launcher screen, the failure screen and the dashboard's update offer.
 * The launcher tests start the app with AppHost.launch and collect the activities each click
 * starts through AppHost.next. The update tests go through openDashboard. It serves a store page
 * from a local HttpServer on AppHost.UPDATE_PORT, sets the app's versionName in the package
 * manager, builds MainActivity and waits until the page has been fetched, so any update dialog
 * already exists when the test looks for it.
 */
package com.ixdelor.skywalker;

import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.ixdelor.skywalker.activities.ComingSoonActivity;
import com.ixdelor.skywalker.activities.FailureActivity;
import com.ixdelor.skywalker.activities.KiwanoActivity;
import com.ixdelor.skywalker.activities.MainActivity;
import com.ixdelor.skywalker.activities.SetActivity;
import com.ixdelor.skywalker.bluetooth.DiscoverActivity;
import com.ixdelor.skywalker.bluetooth.LFBluetootService;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherBindsTheServiceAndOpensTheScooterListAndComingSoon() throws Exception {
        KiwanoActivity kiwano = AppHost.launch().get();
        assertNotNull(LFBluetootService.getInstent());
        // The first activity the launcher starts is the system request to enable Bluetooth.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(kiwano).getNextStartedActivity().getAction());

        kiwano.findViewById(R.id.kxo_logo).performClick();
        AppHost.next(kiwano, DiscoverActivity.class);
        kiwano.findViewById(R.id.kxo_comsoon).performClick();
        ComingSoonActivity soon = AppHost.next(kiwano, ComingSoonActivity.class);
        soon.findViewById(R.id.account_top_back).performClick();
        assertTrue(soon.isFinishing());
    }

    @Test
    public void gpsOffOffersTheLocationSettings() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // GPS is switched off before launch, so the launcher finds it off on start and shows the
        // open_gps dialog.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        KiwanoActivity kiwano = AppHost.launch().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.open_gps), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling before reading the started intent lets any work queued by the button click run
        // first.
        AppHost.idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(kiwano).getNextStartedActivity().getAction());
    }

    @Test
    public void secondBackWithinTwoSecondsEndsTheApp() throws Exception {
        KiwanoActivity kiwano = AppHost.launch().get();
        kiwano.findViewById(R.id.kxo_comsoon).performClick();
        ComingSoonActivity soon = AppHost.next(kiwano, ComingSoonActivity.class);

        kiwano.onBackPressed();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.toast_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(kiwano.isFinishing());
        // No clock time passes between the two presses under Robolectric, so the second press
        // lands within the two-second window. It finishes the launcher together with the screen it
        // opened.
        kiwano.onBackPressed();
        assertTrue(kiwano.isFinishing());
        assertTrue(soon.isFinishing());
    }

    @Test
    public void failureScreenGoesBackContinuesAndOpensSettings() throws Exception {
        AppHost.launch();
        // FailureActivity is built directly rather than reached through the app. Opening settings
        // from it leaves it running.
        FailureActivity failure = Robolectric.buildActivity(FailureActivity.class).setup().get();
        failure.findViewById(R.id.top_set).performClick();
        AppHost.next(failure, SetActivity.class);
        assertFalse(failure.isFinishing());
        failure.findViewById(R.id.Continue).performClick();
        assertTrue(failure.isFinishing());

        // A fresh instance is needed because the first one is already finishing.
        FailureActivity again = Robolectric.buildActivity(FailureActivity.class).setup().get();
        again.findViewById(R.id.top_back).performClick();
        assertTrue(again.isFinishing());
    }

    @Test
    public void dashboardOffersAnUpdateNewerNumberByNumber() throws Exception {
        // 1.10 is newer than 1.9 only when the parts are compared as numbers (10 > 9). Compared as
        // text or as a decimal, it would be older.
        MainActivity main = openDashboard("1.9", "1.10");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("update dialog", dialog);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        Intent market = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.ixdelor.skywalker", market.getDataString());
    }

    @Test
    public void updateWithoutAStoreAppSaysSo() throws Exception {
        openDashboard("1.9", "1.10");
        // With activity checks on, Robolectric's startActivity throws ActivityNotFoundException
        // when nothing resolves the intent, as when no store app is installed.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertEquals("No app can open the store.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void dashboardOffersNoUpdateForTheSameVersion() throws Exception {
        openDashboard("1.9", "1.9");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * Serves the store page on this machine, where the update check is pointed, and opens the
     * dashboard of an app whose versionName is the given one.
     */
    private MainActivity openDashboard(String appVersion, String storeVersion) throws Exception {
        // The page is minimal: one div carrying the store version as a softwareVersion entry.
        final String page = "<div itemprop=\"x\">\"softwareVersion\": \"" + storeVersion + "\"</div>";
        // Counted down once the response is written, so the test knows the app fetched the page.
        final CountDownLatch served = new CountDownLatch(1);
        // Binding fails if the port is in use. A backlog of 0 leaves the queue length to the
        // system.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", AppHost.UPDATE_PORT), 0);
        server.createContext("/", exchange -> {
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
            served.countDown();
        });
        server.start();
        try {
            AppHost.launch();
            Application app = RuntimeEnvironment.getApplication();
            // The versionName is changed after launch but before MainActivity is built, so the
            // dashboard's update check compares against appVersion.
            shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = appVersion;
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Waits up to ten seconds for the request and fails the test if none comes.
            assertTrue(served.await(10, TimeUnit.SECONDS));
            // The pause gives the app time to handle the response before idling, so any update
            // dialog is already shown on return.
            Thread.sleep(500);
            AppHost.idle();
            return main;
        } finally {
            // Stopping the server in finally frees the port even when an assertion fails, so the
            // next test can bind it again.
            server.stop(0);
        }
    }
}
