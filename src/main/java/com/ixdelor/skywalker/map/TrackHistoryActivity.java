/*
 * Shows one recorded trip: the date, distance, duration and speeds come from the launching
 * Intent's extras, and the route is drawn on a Google Map from a JSON array of points. onCreate
 * calls initView, which reads the extras into fields, then initEvent, which wires the click
 * handlers and formats the text. onResume asks the map fragment for its map; onMapReady, or
 * onRequestPermissionsResult after a permission prompt, parses the location JSON and calls
 * drawTrack once per point. drawTrack reads the shared latitude and longitude fields and the
 * growing pointList, so those must be set before each call. Confirming the delete dialog removes
 * the stored trip by its timestamp string and closes the screen.
 */
package com.ixdelor.skywalker.map;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.lidroid.xutils.ViewUtils;
import com.ixdelor.skywalker.R;
import com.ixdelor.skywalker.utils.ChangeToHour;
import com.ixdelor.skywalker.utils.DensityUtils;
import com.ixdelor.skywalker.utils.MyApplication;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackHistoryActivity extends AppCompatActivity implements View.OnClickListener,OnMapReadyCallback{

    private static final String TAG = "TrackHistoryActivity";

    private double num = 1.0;
    private GoogleMap mMap;
    private PolylineOptions rectOptions;
    private Polyline polyline;
    private LatLng lalng;
    /**
     * Holds every point drawn so far; both parsing loops clear it first, so a repeated map or
     * permission callback starts the list from empty.
     */
    private List<LatLng> pointList;
    private JSONArray jsonArray;
    private GPSInfoService gpsinfoService;
    SupportMapFragment mapFragment;
    LinearLayout mTrack_do;
    LinearLayout ll_dialog;
    private Bundle extras;
    private String location;
    /**
     * Trip timestamp in seconds, kept as the raw string; it feeds the displayed dates and is also
     * the key handed to GPSInfoService.delete.
     */
    private String myTimeInter;
    private String distance;
    private long timeInterval_start;
    private long timeInterval_stop;
    private long time;
    private TextView mText_title;
    private TextView mText_detail_date;
    private TextView mText_distance;
    private TextView mText_time;
    private TextView mText_speed;
    private TextView mTop_speed;
    private TextView mAvg_speed;
    private String topSpeed;
    private String avgSpeed;

    /**
     * Hold the most recently parsed point; drawTrack reads these fields instead of taking
     * parameters.
     */
    private Double latitude = 0.0;
    private Double longitude = 0.0;
    private double speed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.addActivity(this);
        DensityUtils.setWindowStatusBarColor(this,R.color.colorBlack);
        setContentView(R.layout.activity_track_history);

        ViewUtils.inject(this);

        initView();
        initEvent();
    }


    private void initView() {
        mText_title = findViewById(R.id.track_history_date);
        mText_detail_date = findViewById(R.id.track_history_detail_date);
        mText_distance = findViewById(R.id.track_history_distance);
        mText_time = findViewById(R.id.track_history_spent_time);
        mTop_speed = findViewById(R.id.track_top_speed);
        mAvg_speed = findViewById(R.id.track_avg_speed);
        mTrack_do = findViewById(R.id.track_do);
        ll_dialog = findViewById(R.id.ll_dialog);

        // Created here, before any map callback can run, because drawTrack and both parsing loops
        // add to and clear it.
        pointList = new ArrayList<>();

        //获取Intent
        Intent intent = getIntent();
        if (intent!=null){
            //获取Intent传递进来的bundle
            extras = intent.getExtras();
            //判断bundle是否为空
            if (extras!=null) {
                // JSON text for an array of objects whose "longitude" and "latitude" values are
                // strings; it is parsed only once the map is ready.
                location = extras.getString("location");
                timeInterval_start = extras.getLong("timeInterval");
                myTimeInter = extras.getString("timeInterval");
                // Read as an int and widened to long; initEvent narrows it back to int for
                // changeTomin.
                time = extras.getInt("time");
                distance = extras.getString("distance");
                topSpeed = extras.getString("topSpeed");
                avgSpeed = extras.getString("avg_speed");
            }
        }
    }

    /**
     * Requires the "timeInterval" extra as a numeric string: if it is absent, myTimeInter is null
     * and Long.valueOf throws NumberFormatException before any text is set.
     */
    @SuppressLint({"DefaultLocale", "SetTextI18n"})
    private void initEvent() {
        findViewById(R.id.activity_track_history_back).setOnClickListener(this);
        findViewById(R.id.activity_do_view).setOnClickListener(this);
        findViewById(R.id.delete_delete).setOnClickListener(this);
        findViewById(R.id.track_cancel).setOnClickListener(this);
        findViewById(R.id.dialog_cancel).setOnClickListener(this);
        findViewById(R.id.dialog_ok).setOnClickListener(this);

        // The header and detail dates are built from the trip's timestamp, stored in seconds.
        timeInterval_stop = Long.valueOf(myTimeInter) * 1000;
        // The stop value is in milliseconds: for example "1500000000" becomes 1500000000000, the
        // form passed to every ChangeToHour date helper here.
        Log.d(TAG, timeInterval_stop+"----"+timeInterval_start);

        //设置标头日月
        String dates = ChangeToHour.changeTimeToWeek(timeInterval_stop);
        //设置行程里程数
        if(distance == null){
            // A missing extra shows zero instead of parsing null.
            mText_distance.setText("0.0 km");
        }else {
            // Multiplying by 1 leaves the value unchanged; the float is formatted to one decimal
            // in the default locale, so "12.345" shows as "12.3 km". Non-numeric text throws
            // NumberFormatException.
            Float km = (float) (Double.valueOf(distance) * 1);
            mText_distance.setText(String.format("%.1f",km)+" km");
        }
        //设置行程时间
        mText_time.setText(ChangeToHour.changeTomin((int)time));
        //设置最高速度
        if(topSpeed == null){
            mTop_speed.setText("0.0 km/h");
        }else {
            // Same formatting as the distance: for example "25.06" shows as "25.1 km/h".
            Float top_speed = (float) (Double.valueOf(topSpeed) * 1);
            mTop_speed.setText(String.format("%.1f",top_speed)+" km/h");
        }
        //设置平均速度
        if(avgSpeed == null){
            mAvg_speed.setText("0.0 km/h");
        }else {
            Float avg_speed = (float) (Double.valueOf(avgSpeed) * 1);
            mAvg_speed.setText(String.format("%.1f", avg_speed) + " km/h");
        }
        // The header text was computed earlier from timeInterval_stop and is only applied here.
        mText_title.setText(dates);

        //设置详细日期
        if (ChangeToHour.getTime_12_24(TrackHistoryActivity.this)){
            //24时转12时
            mText_detail_date.setText(ChangeToHour.changeTimeToDetailDate2(timeInterval_stop));

        }else {
            // When getTime_12_24 returns false, the other detail-date format is used; both receive
            // the millisecond timestamp.
            mText_detail_date.setText(ChangeToHour.changeTimeToDetailDate(timeInterval_stop));
        }

    }

    /**
     * Two overlays are toggled. mTrack_do is the action panel: activity_do_view opens it, and
     * track_cancel or delete_delete hides it. ll_dialog is the confirmation: delete_delete opens
     * it, and dialog_cancel or dialog_ok hides it.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.activity_track_history_back:
                // FLAG_ACTIVITY_CLEAR_TOP returns to an existing GPSActivity in the task and
                // removes the activities above it, rather than stacking a new copy on top of this
                // screen.
                startActivity(new Intent(TrackHistoryActivity.this,GPSActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                break;
            case R.id.activity_do_view:
                mTrack_do.setVisibility(View.VISIBLE);
                break;
            case R.id.delete_delete:
                mTrack_do.setVisibility(View.INVISIBLE);
                ll_dialog.setVisibility(View.VISIBLE);
                break;
            case R.id.dialog_cancel:
                ll_dialog.setVisibility(View.INVISIBLE);
                break;
            case R.id.dialog_ok:
                //按Intent传递过来的时间戳删除该行程
                ll_dialog.setVisibility(View.INVISIBLE);
                gpsinfoService = new GPSInfoService(getApplicationContext());
                GPSInfo gpsInfo = new GPSInfo();
                // Only the timestamp is set on the GPSInfo, so that string is what delete receives
                // to pick out the trip.
                gpsInfo.setTimeInterval(myTimeInter);
                gpsinfoService.delete(gpsInfo);
                // Finishes without starting GPSActivity, so whatever activity is below this one in
                // the back stack is shown.
                finish();
                break;
            case R.id.track_cancel:
                mTrack_do.setVisibility(View.INVISIBLE);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The fragment is looked up and getMapAsync called on every resume, so onMapReady runs
        // again each time the screen returns to the foreground.
        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

    }

    /**
     * Without fine location permission, this only requests it (code 1, on API 23 and up) and draws
     * nothing; drawing then waits for onRequestPermissionsResult. With permission, it enables the
     * my-location layer and gestures, then draws the route with start and end markers.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        //为此应用获取了GoogleMap的实例 ，当GoogleMap此布局中可用时。
        mMap = map;
        //设置普通地图
        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        int hasLocationPermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION);
        if (hasLocationPermission != PackageManager.PERMISSION_GRANTED) {//没有权限
            // Below API 23, permissions are granted at install time, so there is no runtime
            // request to make.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
            Log.d(TAG, "申请权限！--onClick");
        }else if(mMap!=null){
            Log.d(TAG, "有权限--onClick");
            checkPermission();
            mMap.setMyLocationEnabled(true);//地图显示当前位置
            mMap.getUiSettings().setMyLocationButtonEnabled(true);//显示定位按钮
            mMap.getUiSettings().setAllGesturesEnabled(true);//启用所有手势
            try {
                pointList.clear();
                jsonArray = new JSONArray(location);
                // A JSONException on any entry leaves the loop, and the points already drawn stay
                // on the map.
                for (int i=0;i<jsonArray.length();i++){

                    JSONObject jsonObject = jsonArray.getJSONObject(i);

                     longitude = Double.valueOf(jsonObject.getString("longitude"));
                     latitude = Double.valueOf(jsonObject.getString("latitude"));

                    //设置起点、终点Maker
                    if (i ==0){
                        LatLng start = new LatLng(latitude, longitude);
                        mMap.addMarker(new MarkerOptions().position(start).icon(BitmapDescriptorFactory.fromResource(R.mipmap.location_green)));
                    }else if (i == jsonArray.length()-1){
                        LatLng stop = new LatLng(latitude, longitude);
                        mMap.addMarker(new MarkerOptions().position(stop).icon(BitmapDescriptorFactory.fromResource(R.mipmap.location_red)));
                    }

                    //显示路径线
                    drawTrack();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }


    /**
     * Builds a polyline from the current point, styles it 15 px wide, red and geodesic, then
     * appends the point to pointList and sets the whole list as the polyline's points. After n
     * calls, the newest polyline traces all n points. Each call adds another Polyline to mMap,
     * which must already be set.
     */
    private void drawTrack(){
        //显示路径线
        lalng = new LatLng(latitude, longitude);
        rectOptions = new PolylineOptions();
        rectOptions.add(lalng);
        polyline = mMap.addPolyline(rectOptions);
        polyline.setWidth(15);
        polyline.setColor(Color.RED);
        polyline.setGeodesic(true);
        //画中心点轨迹
        pointList.add(lalng);
        polyline.setPoints(pointList);
    }


    public void checkPermission() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
    }


    /**
     * Handles the answer to the request made in onMapReady with code 1. Only grantResults[0] is
     * checked, matching the single permission requested.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d(TAG, "requestCode=" +requestCode);
        if (requestCode == 1 && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) { // Permission Granted
                if(mMap!=null) {
                    checkPermission();
                    mMap.setMyLocationEnabled(true);//地图显示当前位置
                    mMap.getUiSettings().setMyLocationButtonEnabled(true);//显示定位按钮
                    mMap.getUiSettings().setAllGesturesEnabled(true);//启用所有手势
                    try {
                        // Same parsing as in onMapReady, but without the start and end markers.
                        pointList.clear();
                        jsonArray = new JSONArray(location);
                        for (int i=0;i<jsonArray.length();i++){

                            JSONObject jsonObject = jsonArray.getJSONObject(i);

                            longitude = Double.valueOf(jsonObject.getString("longitude"));
                            latitude = Double.valueOf(jsonObject.getString("latitude"));
                            drawTrack();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else // Permission Denied
                Log.d(TAG, "权限被拒绝--onRequestPermissionsResult");
        }
    }


}
