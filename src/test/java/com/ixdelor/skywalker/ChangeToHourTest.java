/*
 * Checks the duration and date formatting helpers in ChangeToHour and how it reads the system
 * 12/24-hour setting. Each test first pins the default time zone to UTC so the fixed instant
 * formats the same way on any machine, and afterwards puts the saved zone back.
 */
package com.ixdelor.skywalker;

import android.app.Application;
import android.provider.Settings;

import com.ixdelor.skywalker.utils.ChangeToHour;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The time and date formats that the ride screens show. */
@RunWith(RobolectricTestRunner.class)
public class ChangeToHourTest {
    /**
     * An epoch-millisecond instant that the date asserts below expect to show as 21:05 in UTC.
     */
    private static final long NOV_14_2023_2105_UTC = 1699995900000L;
    private TimeZone zone;

    @Before
    public void utc() {
        // The zone is saved so that restore can put back whatever the JVM had; without this, later
        // tests in the same JVM would run in UTC.
        zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    @After
    public void restore() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void durations() {
        // change spells out hours, minutes and seconds even when they are zero: 3725 s is 3600 +
        // 120 + 5, so 1 h 2 m 5 s.
        assertEquals("1 h 2 m 5 s", ChangeToHour.change(3725));
        assertEquals("0 h 0 m 59 s", ChangeToHour.change(59));
        assertEquals("0:02:05", ChangeToHour.changeTomin(125));
        assertEquals("1:00:00", ChangeToHour.changeTomin(3600));
        assertEquals("1:00:07", ChangeToHour.changeTomin(3607));
    }

    @Test
    public void datesOnTheTwelveOrTwentyFourHourClock() {
        assertEquals("Nov 14 2023", ChangeToHour.changeTimeToDate(NOV_14_2023_2105_UTC));
        assertEquals("Tue", ChangeToHour.changeTimeToWeek(NOV_14_2023_2105_UTC));
        assertEquals("Nov 14, 2023 - 21:05", ChangeToHour.changeTimeToDetailDate(NOV_14_2023_2105_UTC));
        // The second detail form renders the same instant on the 12-hour clock, so 21:05 becomes
        // 9:05 PM.
        assertEquals("Nov 14, 2023 - 9:05 PM", ChangeToHour.changeTimeToDetailDate2(NOV_14_2023_2105_UTC));

        Application app = RuntimeEnvironment.getApplication();
        // With no TIME_12_24 value stored yet, the result is false, the same as for an explicit
        // "24"; only "12" gives true.
        assertFalse(ChangeToHour.getTime_12_24(app));
        Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "12");
        assertTrue(ChangeToHour.getTime_12_24(app));
        Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "24");
        assertFalse(ChangeToHour.getTime_12_24(app));
    }
}
