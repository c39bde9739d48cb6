/*
 * Walks a connected scooter's dashboard to the settings screen and on to the Bluetooth password
 * screen, then checks what the password form writes over the shared gatt and what it stores.
 * passwordScreen does the navigation and returns the password activity. change fills the old, new
 * and repeated fields and presses save. One test makes a valid change and reconnects; the other
 * feeds six rejected entries into a single screen.
 */
package com.ixdelor.skywalker;

import android.widget.EditText;

import com.ixdelor.skywalker.activities.BluPwdActivity;
import com.ixdelor.skywalker.activities.MainActivity;
import com.ixdelor.skywalker.activities.SetActivity;
import com.ixdelor.skywalker.utils.Constants;
import com.ixdelor.skywalker.utils.MyApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static com.ixdelor.skywalker.Scooter.assertSent;
import static com.ixdelor.skywalker.Scooter.await;
import static com.ixdelor.skywalker.Scooter.gatt;
import static com.ixdelor.skywalker.Scooter.reconnect;
import static com.ixdelor.skywalker.Scooter.click;
import static com.ixdelor.skywalker.Scooter.dashboard;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings, from the dashboard of a connected scooter, and the Bluetooth password change. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void settingsLeadToThePasswordChange() throws Exception {
        BluPwdActivity pwd = passwordScreen();
        // A valid change: the old password 1234 is accepted, and the new one has six characters,
        // differs from the old one and is typed the same twice.
        change(pwd, "1234", "654321", "654321");
        assertSent("SC+654321".getBytes());
        assertEquals("654321", MyApplication.preferences.getString(Constants.PREFERENCES_BLUETOOTH_PASSWORD, null));
        // The next connection sends the new password.
        reconnect();
        // The test compares against the latest bytes written on gatt, so the CODE= write with the
        // new password must be the last write the reconnection makes.
        await(() -> Arrays.equals("CODE=654321".getBytes(), shadowOf(gatt).getLatestWrittenBytes()));
        click(pwd, R.id.account_top_back);
        assertTrue(pwd.isFinishing());
    }

    @Test
    public void eachWrongEntryShowsItsMessageAndSendsNothing() throws Exception {
        BluPwdActivity pwd = passwordScreen();
        // Each row breaks one rule and gives the toast text expected for it. The rules, in row
        // order: old password empty, new equal to old, wrong old password, five characters, seven
        // characters, and a repeat that differs.
        String[][] cases = {
                {"", "654321", "654321", pwd.getString(R.string.label_isempty)},
                {"1234", "1234", "1234", pwd.getString(R.string.new_old_same)},
                {"9999", "654321", "654321", pwd.getString(R.string.oldpwd_error)},
                {"1234", "65432", "65432", pwd.getString(R.string.validation_error_password_too_short)},
                {"1234", "6543210", "6543210", pwd.getString(R.string.validation_error_password_too_long)},
                {"1234", "654321", "654320", pwd.getString(R.string.validation_error_password_not_match)}};
        // All rows reuse one screen. change overwrites all three fields each time, so nothing
        // carries over from the row before.
        for (String[] entry : cases) {
            change(pwd, entry[0], entry[1], entry[2]);
            assertEquals(entry[3], ShadowToast.getTextOfLatestToast());
            // The last bytes sent are still GETDEVID after each row, so no rejected entry wrote an
            // SC+ command.
            assertSent("GETDEVID".getBytes());
        }
    }

    /** The dashboard's settings control, then the settings' entry. */
    private static BluPwdActivity passwordScreen() throws Exception {
        MainActivity main = dashboard();
        click(main, R.id.top_set);
        SetActivity set = AppHost.next(main, SetActivity.class);
        click(set, R.id.set_bluetooth_password);
        BluPwdActivity pwd = AppHost.next(set, BluPwdActivity.class);
        // The settings screen is left after the password screen has opened. It must finish, while
        // the password screen goes on to be used.
        click(set, R.id.set_back);
        assertTrue(set.isFinishing());
        return pwd;
    }

    private static void change(BluPwdActivity pwd, String old, String fresh, String repeat) {
        ((EditText) pwd.findViewById(R.id.rename_oldpwd)).setText(old);
        ((EditText) pwd.findViewById(R.id.rename_new_pwd)).setText(fresh);
        ((EditText) pwd.findViewById(R.id.rename_new_repwd)).setText(repeat);
        click(pwd, R.id.rename_bluetooth_name_save);
    }
}
