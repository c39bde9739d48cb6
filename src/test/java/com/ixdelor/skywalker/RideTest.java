/*
 * Drives ride tracking end to end under Robolectric. The dashboard is opened, told it is connected
 * by broadcast, and used to enter GPSActivity. Scooter data frames and simulated GPS fixes are
 * then pushed in, and the tests check the map polylines and markers, the on-screen texts, and the
 * rows read back through GPSInfoService. The helpers share the app field, so openTracking must run
 * before any of them. They also share the fixes counter, which spaces fixes two seconds apart.
 * Summary, list and detail screens are built from the Intent that the previous screen started.
 */
package com.ixdelor.skywalker;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.ixdelor.skywalker.activities.MainActivity;
import com.ixdelor.skywalker.bluetooth.LFBluetootService;
import com.ixdelor.skywalker.map.ActivitiesAcvitity;
import com.ixdelor.skywalker.map.ActivitiesToHistory;
import com.ixdelor.skywalker.map.GPSActivity;
import com.ixdelor.skywalker.map.GPSInfoService;
import com.ixdelor.skywalker.map.TrackHistoryActivity;
import com.ixdelor.skywalker.utils.ChangeToHour;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static com.ixdelor.skywalker.Scooter.click;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The ride jobs. A, C, D lie north in a row: C 222 m from A, D 222 m from C. */
@RunWith(RobolectricTestRunner.class)
public class RideTest {
    private static final LatLng A = new LatLng(48.0, 11.0), C = new LatLng(48.002, 11.0), D = new LatLng(48.004, 11.0);

    /**
     * Set by openTracking; rows, fix and broadcast all read it, so none of them works before
     * openTracking has run.
     */
    private Application app;
    /**
     * Counts fixes so that each one gets a later elapsed-realtime stamp. It starts at zero in
     * every test because JUnit builds a new instance for each test method.
     */
    private int fixes;

    @Test
    public void rideShowsTheScooterAndIsSavedOnStop() throws Exception {
        GPSActivity gps = openTracking(true);
        // No scooter frame has arrived yet, so starting is refused and the connect toast appears.
        assertFalse(starts(gps));
        frame();
        // The frame's battery level and speed are shown before any ride or GPS fix.
        assertEquals(asList("80%", "15.0 km/h"), texts(gps, R.id.main_dianliang_tv, R.id.main_sudu_tv));
        // This fix lands before the ride starts and is not part of the saved track, which begins
        // with the first point taken during the ride.
        fix(A, 0);
        assertTrue(starts(gps));
        // Fixes 5 m apart for 340 m from the start at A: a point joins the track every 100 m.
        List<LatLng> every100m = new ArrayList<>();
        // 0.000045 degrees of latitude is about 5 m, so 68 steps cover 340 m, and i = 20, 40 and
        // 60 fall at 100, 200 and 300 m from A.
        for (int i = 1; i <= 68; i++) {
            LatLng at = new LatLng(A.latitude + i * 0.000045, A.longitude);
            // Each fix reports 5 m/s, which is 5 × 3.6 = 18 km/h; that is the top speed the saved
            // row must hold.
            fix(at, 5f);
            if (i % 20 == 0) {
                every100m.add(at);
            }
        }
        assertEquals(3, every100m.size());
        assertEquals(every100m, lastLine(map(gps)));
        // Sleeps past two seconds of wall time so the ride timer has ticked at least twice before
        // the screen is read.
        Thread.sleep(2100);
        AppHost.idle();
        // The clock and distance are captured before the stop click. The saved time is then one
        // tick ahead of what the screen showed.
        List<String> shown = texts(gps, R.id.home_current_time, R.id.home_miles);
        click(gps, R.id.home_btn_stop);
        assertEquals(1, rows().size());
        ContentValues row = rows().get(0);
        int time = row.getAsInteger("time");
        assertTrue(time >= 2);
        assertEquals(asList(clock(time - 1), "0.0 km"), shown);
        // Distance is worked out from the frame's 15 km/h over the saved seconds, not from the GPS
        // fixes. For 2 s that is 2 × 15 / 3600 ≈ 0.0083 km, which is shown as 0.0 km.
        assertEquals(time * 15 / 3600.0, row.getAsDouble("distance"), 1e-9);
        assertEquals(18.0, row.getAsDouble("topspeed"), 1e-9);
        assertEquals(every100m, track(row.getAsString("location")));
        // The stop click started the summary; this builds that summary from the Intent it sent.
        TrackHistoryActivity summary = AppHost.next(gps, TrackHistoryActivity.class);
        // Unlike the ride screen, the summary shows the full saved time. The average speed is the
        // frame's 15 km/h, while the top speed comes from the fixes.
        assertEquals(asList("0.0 km", clock(time), "18.0 km/h", "15.0 km/h"),
                texts(summary, R.id.track_history_distance,
                        R.id.track_history_spent_time, R.id.track_top_speed, R.id.track_avg_speed));
        assertEquals(every100m, lastLine(map(summary)));
    }

    @Test
    public void pauseHoldsTimeAndTrackUntilResumeOrStop() throws Exception {
        GPSActivity gps = riding();
        assertTrue(starts(gps));
        Thread.sleep(500);
        fix(A, 0);
        click(gps, R.id.home_btn_pause);
        Thread.sleep(100);
        AppHost.idle();
        // A snapshot of the clock and button text taken while paused; the pause button now reads
        // Resume.
        List<String> paused = texts(gps, R.id.home_current_time, R.id.home_btn_pause);
        assertEquals("Resume", paused.get(1));
        // While paused, a fix at C stays off the track and the clock stays frozen for more than a
        // second.
        fix(C, 0);
        Thread.sleep(1100);
        AppHost.idle();
        assertEquals(paused, texts(gps, R.id.home_current_time, R.id.home_btn_pause));
        // Resumes the ride. The fix at D then joins straight after A, and the clock moves on from
        // the paused value.
        click(gps, R.id.home_btn_pause);
        Thread.sleep(300);
        fix(D, 0);
        assertFalse(paused.get(0).equals(texts(gps, R.id.home_current_time).get(0)));
        assertEquals(asList(A, D), lastLine(map(gps)));
        // Stopped while paused, the next ride runs unpaused.
        click(gps, R.id.home_btn_pause);
        click(gps, R.id.home_btn_stop);
        // A fix taken after stop but before the next start is not carried into the next ride's
        // track.
        fix(C, 0);
        assertTrue(starts(gps));
        fix(A, 0);
        assertEquals(asList(A), lastLine(map(gps)));
        // The new ride starts unpaused, so the button is back to Pause.
        assertEquals(asList("Pause"), texts(gps, R.id.home_btn_pause));
    }

    @Test
    public void eachRideSavesItsOwnFixesAndTime() throws Exception {
        GPSActivity gps = riding();
        fix(A, 0);
        ride(gps, C, D);
        // Between rides, the fix at A leaves only one marker on the map: a red one at A.
        fix(A, 0);
        assertEquals(asList(A + " " + R.mipmap.location_red), markers(map(gps)));
        ride(gps, C);
        // The first ride's saved track holds only C and D, the fixes taken while it ran; the fix
        // at A before it started is left out.
        assertEquals(asList(C, D), track(rows().get(0).getAsString("location")));
        ContentValues second = rows().get(1);
        assertEquals(asList(C), track(second.getAsString("location")));
        // Every fix reported 0 m/s, so the saved top speed is the frame's 15 km/h.
        assertEquals(15.0, second.getAsDouble("topspeed"), 1e-9);
        assertEquals(second.getAsInteger("time") * 15 / 3600.0, second.getAsDouble("distance"), 1e-9);
    }

    @Test
    public void locationGrantedOnRequestIsTracked() throws Exception {
        GPSActivity gps = openTracking(false);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The fine-location grant is passed back under request code 1 with result 0, which is
        // PERMISSION_GRANTED, so tracking can start without reopening the screen.
        gps.onRequestPermissionsResult(1, shadowOf(gps).getLastRequestedPermission().requestedPermissions,
                new int[]{0});
        frame();
        assertTrue(starts(gps));
        fix(A, 0);
        assertEquals(asList(A), lastLine(map(gps)));
    }

    @Test
    public void closedRideScreenStopsItsTimersAndLocationUpdates() throws Exception {
        // Timer threads already alive from earlier tests or the app, so that only the new ones are
        // counted.
        List<Thread> before = timers();
        GPSActivity gps = riding();
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        assertFalse(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
        // Pausing, stopping and destroying the ride screen must remove its location listener from
        // the LocationManager.
        AppHost.controller(gps).pause().stop().destroy();
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
        // The dashboard's timer is the only one left of those the two screens started.
        for (long end = System.currentTimeMillis() + 2000; timers().size() > before.size() + 1
                && System.currentTimeMillis() < end; Thread.sleep(50)) {
        }
        // The threads seen before the test are removed, leaving only the timers started by the
        // dashboard and the ride screen that are still running.
        List<Thread> left = timers();
        left.removeAll(before);
        assertEquals(1, left.size());
    }

    @Test
    public void summaryDrawsTheRideAndDeletesIt() throws Exception {
        GPSActivity gps = riding();
        ride(gps, A, C, D);
        // A ride that started a day earlier is dated by its start.
        Intent stopped = shadowOf(gps).peekNextStartedActivity();
        // timeInterval holds epoch seconds, as the × 1000 passed to changeTimeToWeek shows;
        // subtracting 86400 s moves the start back one day.
        long dayBefore = Long.parseLong(stopped.getStringExtra("timeInterval")) - 86400;
        TrackHistoryActivity earlier = Robolectric.buildActivity(TrackHistoryActivity.class,
                new Intent(stopped).putExtra("timeInterval", dayBefore + "")).setup().get();
        // The date row shows the weekday of the shifted start, not of the current day.
        assertEquals(asList(ChangeToHour.changeTimeToWeek(dayBefore * 1000)), texts(earlier, R.id.track_history_date));
        // A second summary built from the real stop Intent, kept as a controller so it can be
        // paused and resumed.
        ActivityController<TrackHistoryActivity> summary = controlled(gps, TrackHistoryActivity.class);
        GoogleMap map = map(summary.get());
        // The green marker sits on the first saved point and the red marker on the last.
        assertEquals(asList(A + " " + R.mipmap.location_green, D + " " + R.mipmap.location_red), markers(map));
        assertEquals(asList(A, C, D), lastLine(map));
        // After a pause and resume, the newest polyline still holds A, C and D.
        summary.pause().resume();
        AppHost.idle();
        assertEquals(asList(A, C, D), lastLine(map));
        // Deleting the only ride empties the table and finishes the summary screen.
        delete(summary.get(), R.id.activity_do_view, R.id.delete_delete);
        assertTrue(rows().isEmpty());
        assertTrue(summary.get().isFinishing());
    }

    @Test
    public void listShowsEachRideAndOpensIt() throws Exception {
        GPSActivity gps = riding();
        ride(gps, A, C);
        ride(gps, D);
        // tracking_info opens the list of saved rides.
        click(gps, R.id.tracking_info);
        ActivitiesAcvitity list = AppHost.next(gps, ActivitiesAcvitity.class);
        ListView listView = (ListView) list.findViewById(R.id.listView);
        assertEquals(2, listView.getAdapter().getCount());
        // getView(1, …) builds the view for the second row and clicks it, which opens that ride in
        // ActivitiesToHistory.
        listView.getAdapter().getView(1, null, listView).performClick();
        ContentValues second = rows().get(1);
        Intent open = AppHost.next(list, ActivitiesToHistory.class).getIntent();
        // The detail Intent carries the row's timeInterval and time as strings, and its track
        // under JsonArray.
        assertEquals(asList(second.getAsString("timeInterval"), second.getAsString("time")),
                asList(open.getStringExtra("timeInterval"), open.getStringExtra("time")));
        assertEquals(asList(D), track(open.getStringExtra("JsonArray")));
    }

    @Test
    public void detailShowsTheRideAndDeleteTakesItOffTheList() throws Exception {
        GPSActivity gps = riding();
        ride(gps, A, C);
        Thread.sleep(1000);
        ride(gps, D);
        click(gps, R.id.tracking_info);
        ActivityController<ActivitiesAcvitity> list = controlled(gps, ActivitiesAcvitity.class);
        // The first row is the first ride, from A to C.
        ActivitiesToHistory detail = openFirstRow(list.get());
        // Every fix reported 0 m/s, so both top and average speed are the frame's 15 km/h.
        assertEquals(asList("0.0 km", "15.0 km/h", "15.0 km/h", clock(rows().get(0).getAsInteger("time"))),
                texts(detail, R.id.activities_distance, R.id.activity_top_speed, R.id.activity_avg_speed,
                        R.id.activities_to_history_time));
        GoogleMap map = map(detail);
        assertEquals(asList(A + " " + R.mipmap.location_green, C + " " + R.mipmap.location_red), markers(map));
        assertEquals(asList(A, C), lastLine(map));
        AppHost.controller(detail).pause().resume();
        AppHost.idle();
        assertEquals(asList(A, C), lastLine(map));
        delete(detail, R.id.activities_do_view, R.id.activities_to_history_delete);
        // After deleting, the detail screen starts the next screen with FLAG_ACTIVITY_CLEAR_TOP.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, shadowOf(detail).getNextStartedActivity().getFlags());
        // The list is paused and resumed before its rows are counted.
        list.pause().resume();
        AppHost.idle();
        ListView listView = (ListView) list.get().findViewById(R.id.listView);
        assertEquals(1, rows().size());
        assertEquals(1, listView.getChildCount());
        // Deleting the last ride leaves no row.
        delete(openFirstRow(list.get()), R.id.activities_do_view, R.id.activities_to_history_delete);
        list.pause().resume();
        AppHost.idle();
        // With no rides left, the list shows the no activities toast and draws no rows.
        assertEquals("no activities", ShadowToast.getTextOfLatestToast());
        assertEquals(0, listView.getChildCount());
    }

    /** The dashboard, connected, opens tracking; location is granted first if located. */
    private GPSActivity openTracking(boolean located) throws Exception {
        app = RuntimeEnvironment.getApplication();
        if (located) {
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        // Starts the app; no rides may be stored at this point, or the row asserts in the tests
        // would be off.
        AppHost.launch();
        assertTrue(rows().isEmpty());
        // The dashboard is built directly, and the connected broadcast reaches it before the track
        // button is tapped.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        broadcast(new Intent(LFBluetootService.ACTION_GATT_CONNECTED));
        click(main, R.id.failer_track);
        return AppHost.next(main, GPSActivity.class);
    }

    private GPSActivity riding() throws Exception {
        GPSActivity gps = openTracking(true);
        // A frame is sent before returning, since starts refuses a ride until the scooter has sent
        // data.
        frame();
        return gps;
    }

    /** Taps start: the ride runs, or the start button stays with the toast. */
    private static boolean starts(GPSActivity gps) {
        // Clears earlier toasts so a stale one cannot decide the check below.
        ShadowToast.reset();
        click(gps, R.id.home_start_ride);
        // A running ride is recognised by main_bottom_lin being visible.
        boolean riding = gps.findViewById(R.id.main_bottom_lin).getVisibility() == View.VISIBLE;
        // The connect toast must appear exactly when start is refused, and be absent when the ride
        // runs.
        assertEquals(riding ? null : "Please connect your SKYWALKER.", ShadowToast.getTextOfLatestToast());
        return riding;
    }

    /** A ride through the points at 15 km/h, its first tick landed, then stop. */
    private void ride(GPSActivity gps, LatLng... points) throws Exception {
        assertTrue(starts(gps));
        frame();
        Thread.sleep(300);
        for (LatLng point : points) {
            // All fixes are at 0 m/s, so the ride's top speed stays at the frame's 15 km/h.
            fix(point, 0);
        }
        click(gps, R.id.home_btn_stop);
        // Idles the main looper so that the stop's posted work, including the saved row, is done
        // before the caller reads rows.
        AppHost.idle();
    }

    /** AppHost.next with the controller kept, to pause and resume the screen. */
    private static <T extends Activity> ActivityController<T> controlled(Activity from, Class<T> type) {
        // getNextStartedActivity consumes the Intent, so a later AppHost.next or started on the
        // same screen sees the one after it.
        return Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup();
    }

    private static ActivitiesToHistory openFirstRow(ActivitiesAcvitity list) {
        ListView listView = (ListView) list.findViewById(R.id.listView);
        // Builds and clicks the first row's view, which opens the oldest ride.
        listView.getAdapter().getView(0, null, listView).performClick();
        return AppHost.next(list, ActivitiesToHistory.class);
    }

    /** More, Delete, then OK on the dialog. */
    private static void delete(Activity screen, int more, int delete) {
        click(screen, more);
        click(screen, delete);
        // The confirm dialog is the ll_dialog view inside the layout, so it is checked by
        // visibility rather than through ShadowAlertDialog.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_dialog).getVisibility());
        click(screen, R.id.dialog_ok);
        AppHost.idle();
    }

    private void broadcast(Intent intent) {
        // setPackage limits delivery to this app's receivers; idling then runs them on the main
        // looper.
        app.sendBroadcast(intent.setPackage(app.getPackageName()));
        AppHost.idle();
    }

    /** An F1 frame from the scooter: 80 % battery, 15.0 km/h. */
    private void frame() {
        broadcast(new Intent(LFBluetootService.ACTION_DATA_AVAILABLE).putExtra(LFBluetootService.EXTRA_DATA,
                new byte[]{(byte) 0xAA, (byte) 0xF1, 80, (byte) 150, 0x00, (byte) 0xBB}));
    }

    /** A GPS fix, two seconds after the one before; speed in m/s. */
    private void fix(LatLng at, float speed) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(at.latitude);
        location.setLongitude(at.longitude);
        location.setSpeed(speed);
        // Each fix stamps 2,000,000,000 ns, two seconds, more than the one before: the third fix
        // is stamped at 6 s.
        location.setElapsedRealtimeNanos(++fixes * 2000000000L);
        // Hands the fix to every listener registered with the shadow LocationManager; idling then
        // lets the screen handle it.
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
        AppHost.idle();
    }

    private static GoogleMap map(FragmentActivity screen) {
        // A one-element array lets the lambda store the map; idling runs the getMapAsync callback
        // before it is read.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.map))
                .getMapAsync(googleMap -> map[0] = googleMap);
        AppHost.idle();
        return map[0];
    }

    private static List<LatLng> lastLine(GoogleMap map) {
        // Only the newest polyline is checked; with none drawn, the result is an empty list.
        int lines = map.getPolylines().size();
        return lines == 0 ? new ArrayList<>() : map.getPolylines().get(lines - 1).getPoints();
    }

    private static List<String> markers(GoogleMap map) {
        List<String> markers = new ArrayList<>();
        for (Marker marker : map.getMarkers()) {
            // Builds position plus icon resource id, in the same form as the A + " " + R.mipmap…
            // strings the tests expect.
            markers.add(marker.getPosition() + " " + marker.getIcon().getResourceId());
        }
        return markers;
    }

    private static List<LatLng> track(String json) throws Exception {
        List<LatLng> track = new ArrayList<>();
        // The saved location column is a JSON array of objects, each with latitude and longitude
        // fields.
        JSONArray points = new JSONArray(json);
        for (int i = 0; i < points.length(); i++) {
            track.add(new LatLng(points.getJSONObject(i).getDouble("latitude"),
                    points.getJSONObject(i).getDouble("longitude")));
        }
        return track;
    }

    private List<ContentValues> rows() {
        List<ContentValues> rows = new ArrayList<>();
        // Reads every saved ride through the app's own GPSInfoService; the tests treat index 0 as
        // the earliest ride.
        Cursor cursor = new GPSInfoService(app).select();
        while (cursor.moveToNext()) {
            ContentValues row = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(cursor, row);
            rows.add(row);
        }
        cursor.close();
        return rows;
    }

    private static String clock(int seconds) {
        // Matches changeTomin only under a minute: clock(7) gives 0:00:07.
        return String.format("0:00:%02d", seconds);
    }

    private static List<Thread> timers() {
        List<Thread> timers = new ArrayList<>();
        // java.util.Timer names its threads Timer- plus a number by default, so this picks up
        // timers that were started without a name.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("Timer-")) {
                timers.add(thread);
            }
        }
        return timers;
    }

    private static List<String> texts(Activity screen, int... ids) {
        List<String> texts = new ArrayList<>();
        for (int id : ids) {
            texts.add(((TextView) screen.findViewById(id)).getText().toString());
        }
        return texts;
    }
}
