/*
 * Shared helpers that script the scooter for the tests. serve installs a GATT service on a shadow
 * remote device and records each new connection in the static gatt and readChar fields. advertise
 * feeds scan results, answer delivers notifications, and assertSent checks the last write.
 * discover and dashboard chain these into the app's connect flow, from launch to the dashboard.
 * Because the static fields hold the newest connection, serve must run before the app connects,
 * and answer or assertSent only work once a connection exists.
 */
package com.ixdelor.skywalker;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixdelor.skywalker.activities.FailureActivity;
import com.ixdelor.skywalker.activities.KiwanoActivity;
import com.ixdelor.skywalker.activities.MainActivity;
import com.ixdelor.skywalker.activities.ModelActivity;
import com.ixdelor.skywalker.bluetooth.DiscoverActivity;
import com.ixdelor.skywalker.bluetooth.LFBluetootService;
import com.ixdelor.skywalker.map.GPSActivity;
import com.ixdelor.skywalker.utils.MyApplication;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The scooter, played through Robolectric's Bluetooth shadows, and the way to its screens. */
final class Scooter {
    static final String SCOOTER = "00:11:22:33:44:55";
    // Flags, the service UUID 500fe260-d91f-11e5-9c95-0002a5d5c51b with its bytes reversed
    static final String ADVERT = "02010611071BC5D5A50200959CE5111FD960E20F50";
    static final String MOBOT = "00:11:22:33:44:88";
    // Flags, the Mobot service UUID b44c6f00-09b1-11e9-bac1-0002a5d5c51b with its bytes reversed
    static final String MOBOT_ADVERT = "02010611071BC5D5A50200C1BAE911B109006F4CB4";

    /**
     * Replaced every time the app connects to a served address, so after a reconnect it points to
     * the new link.
     */
    static BluetoothGatt gatt;
    /**
     * The notify characteristic that answer writes values into before the callback fires.
     */
    static BluetoothGattCharacteristic readChar;

    private Scooter() {
    }

    /** Bluetooth on, the scooter's GATT service set, the app started, its logo tapped. */
    static DiscoverActivity discover() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        serve(SCOOTER, LFBluetootService.deviceService, LFBluetootService.writeUUID, LFBluetootService.readUUID);
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions("android.permission.ACCESS_COARSE_LOCATION");
        // launch returns a controller whose activity is the first screen, KiwanoActivity.
        KiwanoActivity kiwano = AppHost.launch().get();
        click(kiwano, R.id.kxo_logo);
        return AppHost.next(kiwano, DiscoverActivity.class);
    }

    /** Found, tapped, password accepted: the dashboard, once GETDEVID is sent. */
    static MainActivity dashboard() throws Exception {
        DiscoverActivity discover = discover();
        advertise(SCOOTER, ADVERT);
        // The scooter is the only advertised device, so row 0 is the scooter.
        shadowOf((ListView) discover.findViewById(R.id.discover_list)).performItemClick(0);
        awaitServices();
        typePassword("1234");
        // CODE_OK accepts the password. The following 200 ms of looper time lets GETDEVID go out
        // before the dashboard is taken.
        answer("CODE_OK".getBytes());
        idleFor(200);
        return AppHost.next(discover, MainActivity.class);
    }

    /** The scooter at address offers this GATT service with its write and notify characteristics. */
    static void serve(String address, UUID serviceUuid, UUID writeUuid, UUID readUuid) {
        BluetoothGattService service = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(writeUuid, BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(readUuid,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        // The client config descriptor is what the app writes the enable-notification value to,
        // which awaitServices waits for.
        notify.addDescriptor(new BluetoothGattDescriptor(LFBluetootService.CHARACTERISTIC_CONFIG, 0));
        service.addCharacteristic(notify);
        // The interceptor runs when the app connects to this address; it captures that link and
        // gives it the service to discover.
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)).setGattConnectionInterceptor(newGatt -> {
            gatt = newGatt;
            readChar = notify;
            shadowOf(newGatt).addDiscoverableService(service);
        });
    }

    static ModelActivity ridingMode() throws Exception {
        MainActivity main = dashboard();
        // One data frame first, because on a dashboard with no data the mode button shows a dialog
        // instead of opening ModelActivity.
        frame("AAF2000000BB");
        click(main, R.id.failer_mode);
        return AppHost.next(main, ModelActivity.class);
    }

    static void advertise(String address, String record) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Delivers the record as a scan hit at -60 dBm to the single LE scan callback the app
        // registered, then runs what it posted.
        shadowOf(adapter).getSingleLeScanCallback()
                .onLeScan(adapter.getRemoteDevice(address), -60, hex(record));
        AppHost.idle();
    }

    /** Services are found 600 ms after connecting, notifications enabled 200 ms later. */
    static void awaitServices() throws InterruptedException {
        // Done once the last bytes written over GATT are the enable-notification value.
        await(() -> Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                shadowOf(gatt).getLatestWrittenBytes()));
    }

    static void typePassword(String password) {
        // The latest dialog is the password prompt; its custom view is the text field the digits
        // are typed into.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) shadowOf(dialog).getView()).setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
    }

    static void frame(String hex) throws InterruptedException {
        answer(hex(hex));
    }

    /** The scooter's notification, through the service's GATT callback on a binder thread. */
    static void answer(byte[] value) throws InterruptedException {
        readChar.setValue(value);
        // The callback runs on a new thread that is joined at once, so the app handles it off the
        // main thread; the idle afterwards flushes whatever it posted.
        Thread binder = new Thread(() -> shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, readChar));
        binder.start();
        binder.join();
        AppHost.idle();
    }

    /** The link drops and the scooter is seen again: the service connects on its own. */
    static void reconnect() throws InterruptedException {
        shadowOf(gatt).notifyDisconnection(SCOOTER);
        AppHost.idle();
        advertise(SCOOTER, ADVERT);
        awaitServices();
    }

    static void assertSent(byte[] expected) {
        assertArrayEquals(expected, shadowOf(gatt).getLatestWrittenBytes());
    }

    /** Idles until done holds, then lets the service's real-time threads end. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // Polls every 50 ms for up to 20 s, idling the main looper each time so that posted work
        // can move the condition forward.
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); Thread.sleep(50)) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            AppHost.idle();
        }
        Thread.sleep(700);
        AppHost.idle();
    }

    static void idleFor(long millis) {
        // Advances the main looper's clock by the given time, running delayed posts that fall due
        // within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    static String started(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Returns null when nothing was started. Because the Intent is consumed, a second call
        // reports the next one.
        return intent == null ? null : intent.getComponent().getClassName();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static int image(Activity activity, int id) {
        // The resource id the shown drawable was created from, to compare with R.mipmap ids.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static byte[] hex(String text) {
        // Two hex digits per byte, and a trailing odd digit is dropped: hex("AABB") gives 0xAA
        // then 0xBB, stored as signed bytes.
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(text.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }
}
