/*
 * Runs the app from launch against the scooter scripted in Scooter and checks its Bluetooth
 * behaviour. The tests cover which adverts are listed, the CODE= password exchange and what is
 * remembered, reconnects, how notification frames change the dashboard and riding-mode screens,
 * and which command bytes are written back. Each test begins with discover or dashboard, which
 * makes a fresh connection, so the static gatt the assertions read belongs to that test.
 */
package com.ixdelor.skywalker;

import android.Manifest;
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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import static com.ixdelor.skywalker.Scooter.*;

/** The scooter jobs from the app's start; Robolectric's Bluetooth shadows play the scooter. */
@RunWith(RobolectricTestRunner.class)
public class ScooterTest {

    @Test
    public void findsAndConnectsScooter() throws Exception {
        DiscoverActivity discover = discover();
        ListView list = (ListView) discover.findViewById(R.id.discover_list);
        // Two devices whose records differ from ADVERT are not listed, and a repeated advert from
        // the scooter does not add a second row.
        advertise("00:11:22:33:44:66", "0201060302AAFE");
        advertise("00:11:22:33:44:77", "0201061107500FE260D91F11E59C950002A5D5C51B");
        advertise(SCOOTER, ADVERT);
        advertise(SCOOTER, ADVERT);
        assertEquals(1, list.getCount());
        assertEquals(SCOOTER, text(discover, R.id.item_ble_device_address));

        shadowOf(list).performItemClick(0);
        // Tapping the row connects at once; the password prompt only comes after service discovery
        // and notification setup.
        assertTrue(shadowOf(gatt).isConnected());
        awaitServices();
        typePassword("1234");
        // The typed password is written as the ASCII text CODE= followed by the digits.
        assertSent("CODE=1234".getBytes());
        answer("CODE_OK".getBytes());
        // An accepted password is stored in preferences under the device address.
        assertEquals("1234", MyApplication.preferences.getString(SCOOTER, null));
        idleFor(200);
        assertSent("GETDEVID".getBytes());
        AppHost.next(discover, MainActivity.class);
    }

    @Test
    public void findsAndConnectsMobotScooter() throws Exception {
        DiscoverActivity discover = discover();
        // MOBOT is served with the Mobot service and characteristic UUIDs, and the same password
        // flow applies to it.
        serve(MOBOT, LFBluetootService.deviceServiceMobot, LFBluetootService.writeUUIDMobot,
                LFBluetootService.readUUIDMobot);
        advertise(MOBOT, MOBOT_ADVERT);
        shadowOf((ListView) discover.findViewById(R.id.discover_list)).performItemClick(0);
        awaitServices();
        typePassword("1234");
        assertSent("CODE=1234".getBytes());
        answer("CODE_OK".getBytes());
        assertEquals("1234", MyApplication.preferences.getString(MOBOT, null));
        AppHost.next(discover, MainActivity.class);
    }

    @Test
    public void silentScooterIsConnectedAgainOnANewLink() throws Exception {
        dashboard();
        // One frame arrives, then more than three seconds pass with none.
        frame("AAF1377B00BB");
        BluetoothGatt silent = gatt;
        Thread.sleep(3100);
        advertise(SCOOTER, ADVERT);
        // After that silence, a fresh advert closes the old link, and a new connection sends the
        // stored password again.
        assertTrue(shadowOf(silent).isClosed());
        await(() -> Arrays.equals("CODE=1234".getBytes(), shadowOf(gatt).getLatestWrittenBytes()));
    }

    @Test
    public void rememberedScooterConnectsOnItsOwnAndIsForgottenAfterThreeRefusals() throws Exception {
        // With a password already stored for the address, the first advert makes the app connect
        // and send it without showing a prompt.
        MyApplication.preferences.edit().putString(SCOOTER, "4321").commit();
        DiscoverActivity discover = discover();
        advertise(SCOOTER, ADVERT);
        assertTrue(shadowOf(gatt).isConnected());
        await(() -> Arrays.equals("CODE=4321".getBytes(), shadowOf(gatt).getLatestWrittenBytes()));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // The first two refusals keep the stored password and ask again. The third one forgets it,
        // closes the link, shows a toast and starts no screen.
        for (int i = 0; i < 2; i++) {
            answer("CODE_NG".getBytes());
            assertEquals(discover.getString(R.string.password_error_again),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
            assertEquals("4321", MyApplication.preferences.getString(SCOOTER, null));
        }
        answer("CODE_NG".getBytes());
        assertNull(MyApplication.preferences.getString(SCOOTER, null));
        assertTrue(shadowOf(gatt).isClosed());
        assertEquals(discover.getString(R.string.bluetooth_alert_connect_error3_message),
                ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(discover).getNextStartedActivity());
    }

    @Test
    public void reconnectOpensNoScreenOverTheRide() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = dashboard();
        frame("AAF1377B00BB");
        click(main, R.id.failer_track);
        GPSActivity ride = AppHost.next(main, GPSActivity.class);
        // The link drops and the scooter is advertised again; the stored password goes out on the
        // new connection.
        reconnect();
        await(() -> Arrays.equals("CODE=1234".getBytes(), shadowOf(gatt).getLatestWrittenBytes()));
        answer("CODE_OK".getBytes());
        idleFor(200);
        assertSent("GETDEVID".getBytes());
        // The renewed login must start no screen over the ride.
        assertNull(started(ride));
    }

    @Test
    public void dashboardShowsFramesAndSendsCommands() throws Exception {
        MainActivity main = dashboard();
        // Three frames set the odometer, trip and speed texts and the battery icon.
        frame("AAF2012C00BB");
        frame("AAF3001900BB");
        frame("AAF1377B00BB");
        assertEquals("30.0", text(main, R.id.failer_odo_km));
        assertEquals("2.5", text(main, R.id.failer_dst_km));
        assertEquals("12.3", text(main, R.id.failer_speed));
        assertEquals(R.mipmap.failure_electricity_on5, image(main, R.id.failure_electricity));

        click(main, R.id.main_light);
        // The light button writes a fixed command frame.
        assertSent(hex("AA3F000ABB"));
        click(main, R.id.failer_mode);
        assertEquals(ModelActivity.class.getName(), started(main));
        click(main, R.id.failer_track);
        assertEquals(GPSActivity.class.getName(), started(main));
        click(main, R.id.failer_switch);
        // The switch writes its own frame, and the speed text goes back to --.
        assertSent(hex("AA0F000CBB"));
        assertEquals("--", text(main, R.id.failer_speed));
    }

    @Test
    public void dashboardFrameRules() throws Exception {
        MainActivity main = dashboard();
        // The first frame says the scooter is off, and the screen stays off.
        frame("AAF7001200BB");
        assertEquals(R.mipmap.failure_mode_off,
                shadowOf(main.findViewById(R.id.failer_mode).getBackground()).getCreatedFromResId());
        // Once an F7 frame turns the screen on, F1 frames set the speed and battery: first 20.0
        // with the on10 icon, then 0 with the base icon.
        frame("AAF7002100BB");
        frame("AAF1FFFA00BB");
        assertEquals("20.0", text(main, R.id.failer_speed));
        assertEquals(R.mipmap.failure_electricity_on10, image(main, R.id.failure_electricity));
        frame("AAF1090000BB");
        assertEquals("0", text(main, R.id.failer_speed));
        assertEquals(R.mipmap.failure_electricity_on, image(main, R.id.failure_electricity));
        // A five-byte frame and a frame ending in BC instead of BB are ignored, so the odometer
        // stays at --.
        frame("AAF2012CBB");
        frame("AAF2012C00BC");
        assertEquals("--", text(main, R.id.failer_odo_km));

        frame("AAF7002100BB");
        frame("AAF2012C00BB");
        assertEquals("30.0", text(main, R.id.failer_odo_km));
        // An F7 frame that turns the screen off blanks the odometer, and later odometer frames
        // stay blank; the mode button then opens nothing and leaves no dialog showing.
        frame("AAF7001200BB");
        assertEquals("--", text(main, R.id.failer_odo_km));
        frame("AAF2012C00BB");
        assertEquals("--", text(main, R.id.failer_odo_km));
        click(main, R.id.failer_mode);
        assertNull(started(main));
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // While off, the switch writes a different frame from the one it writes when on, and
        // odometer frames show again afterwards.
        click(main, R.id.failer_switch);
        assertSent(hex("AA0F010BBB"));
        frame("AAF2012C00BB");
        assertEquals("30.0", text(main, R.id.failer_odo_km));
        // Two taps on the light end with a frame that differs from the single-tap one.
        click(main, R.id.main_light);
        click(main, R.id.main_light);
        assertSent(hex("AA3F0409BB"));
    }

    @Test
    public void dashboardWithoutDataAsksToConnectThenFails() throws Exception {
        MainActivity main = dashboard();
        // With no frame received, each guarded button shows the disconnected dialog instead of
        // opening a screen.
        for (int id : new int[]{R.id.failer_mode, R.id.failer_track, R.id.failer_switch}) {
            click(main, id);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(main.getString(R.string.disconnected), shadowOf(dialog).getMessage());
            dialog.dismiss();
        }
        assertNull(started(main));
        assertSent("GETDEVID".getBytes());

        // Eight seconds without data puts the status at Connecting; waiting longer shows Failure,
        // and tapping its view opens FailureActivity.
        Thread.sleep(8000);
        AppHost.idle();
        assertEquals("Connecting", text(main, R.id.failer_text));
        View failure = main.findViewById(R.id.failure_failure);
        await(() -> failure.getVisibility() == View.VISIBLE);
        assertEquals("Failure", text(main, R.id.failer_text));
        failure.performClick();
        assertEquals(FailureActivity.class.getName(), started(main));
    }

    @Test
    public void ridingModeSendsFramesAndShowsReportedMode() throws Exception {
        ModelActivity model = ridingMode();
        int[] modes = {R.id.model_beginner, R.id.model_nor, R.id.model_adv};
        int[] images = {R.mipmap.model_beginner, R.mipmap.model_normal, R.mipmap.model_advanverd};
        // Each mode button writes three frames in order, 80 ms of looper time apart.
        String[][] frames = {{"AA5F0109BB", "AA6F0809BB", "AA7F0507BB"},
                {"AA5F0308BB", "AA6F0F06BB", "AA7F0A07BB"}, {"AA5F0409BB", "AA6F0F06BB", "AA7F0A07BB"}};
        for (int i = 0; i < modes.length; i++) {
            click(model, modes[i]);
            for (int f = 0; f < 3; f++) {
                // The first frame goes out on the click itself, and each later one after another
                // 80 ms step.
                idleFor(f == 0 ? 0 : 80);
                assertSent(hex(frames[i][f]));
            }
            assertEquals(images[i], image(model, R.id.model_bg));
        }
        // A mode report from the scooter sets the image back to beginner.
        frame("AAF6010000BB");
        assertEquals(R.mipmap.model_beginner, image(model, R.id.model_bg));
    }

    @Test
    public void ridingModeRules() throws Exception {
        ModelActivity model = ridingMode();
        // Each F6 report sets the mode image straight away.
        frame("AAF6410000BB");
        assertEquals(R.mipmap.model_beginner, image(model, R.id.model_bg));
        frame("AAF6020000BB");
        assertEquals(R.mipmap.model_normal, image(model, R.id.model_bg));
        frame("AAF6040000BB");
        assertEquals(R.mipmap.model_advanverd, image(model, R.id.model_bg));
        frame("AAF6030000BB");
        assertEquals(R.mipmap.model_normal, image(model, R.id.model_bg));

        // While the beginner frames are still going out, a report and a tap on advanced are both
        // ignored. The last write stays beginner's first frame and the image stays beginner; 160
        // ms later the last write is beginner's third frame, and only a new report then switches
        // the image.
        click(model, R.id.model_beginner);
        frame("AAF6040000BB");
        click(model, R.id.model_adv);
        assertSent(hex("AA5F0109BB"));
        assertEquals(R.mipmap.model_beginner, image(model, R.id.model_bg));
        idleFor(160);
        assertSent(hex("AA7F0507BB"));
        frame("AAF6040000BB");
        assertEquals(R.mipmap.model_advanverd, image(model, R.id.model_bg));
    }
}
