/*
 * Records a ride on a map screen. Bluetooth broadcasts set a connection flag and deliver frames
 * carrying battery level and speed. A tap on the start view is allowed only while connected and
 * starts a one-second ride timer; each tick, handled on the main thread by mHandler, adds the last
 * reported speed to totalDistance and advances the elapsed-seconds counter. Platform GPS and
 * network fixes feed mLocationListener, which appends points at least 100 m apart to a JSON track
 * and a red polyline, while stop cancels the timer, hands the track and totals to the history
 * screen and stores them through GPSInfoService.
 */
package com.ixdelor.skywalker.map;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.ixdelor.skywalker.R;
import com.ixdelor.skywalker.activities.MainActivity;
import com.ixdelor.skywalker.bluetooth.LFBluetootService;
import com.ixdelor.skywalker.utils.ChangeToHour;
import com.ixdelor.skywalker.utils.DensityUtils;
import com.ixdelor.skywalker.utils.MyApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own click handler, map-ready callback, Play services connection callback and map
 * LocationSource. The ride state lives in the fields below and is read and written on the main
 * thread by the handler, the click handler, the broadcast receiver and the location listener.
 */
public class GPSActivity extends FragmentActivity implements View.OnClickListener,LocationSource.OnLocationChangedListener,
        GoogleMap.OnMyLocationButtonClickListener, OnMapReadyCallback,GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,LocationSource{
    /**
     * Multiplier applied to the Bluetooth speed before it is compared with topSpeed; at 1 the
     * stored top speed equals the displayed speed.
     */
    private double num = 1;//倍数
    double v_start = 0,v_resume = 0,v_resume1=0, v_resume_sum=0,v_end = 0;
    private String location, email, music_type;
    private Bundle extras;
    private GoogleMap mMap;
    String url;
    Map<String, String> map;

    private OnLocationChangedListener mListener;
    private LocationManager mLocationManager;
    private GoogleApiClient mGoogleApiClient;
    private static final LocationRequest REQUEST = LocationRequest.create()
            .setInterval(5000)         // 5 seconds
            .setFastestInterval(16)    // 16ms = 60fps
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    private static String TAG = "GPSActivity";
    private Location mLocation;
    private Marker marker;

    private JSONObject mLocationObject;
    private JSONArray mLocationArray;
    private double distance;
    /**
     * Boxed values that start at 0.0, so a ride started before the first fix takes (0, 0) as its
     * start point; the first real fix is then far more than 100 m away and is added to the track
     * at once.
     */
    private Double latitude = 0.0, longitude = 0.0, altitude = 0.0;
    private float mSpeed = 0;
    /**
     * Both are in km/h. currentSpeed is the latest Bluetooth reading and drives the distance sum;
     * topSpeed is the larger of the Bluetooth and GPS maxima.
     */
    private double topSpeed = 0.0, currentSpeed = 0.0;
    /**
     * timer is the screen-wide one-second timer; locationTime runs only during an unpaused ride
     * and is replaced on each start and resume, because a cancelled java.util.Timer cannot
     * schedule again.
     */
    private Timer timer, locationTime;
    private TimerTask locationTask;
    private TextView mTextView_start_ride, mTextView_dianliang, mTextView_sudu,
            mTextView_miles, mTextView_current_time;
    private LinearLayout mLin_date, mLin_ride;
    private Button mButton_stop, mButton_pause;
    private Handler mTimerHandler;

    private SupportMapFragment mapFragment;
    private MarkerOptions markerOptions;
    private PolylineOptions rectOptions;
    private Polyline polyline;
    private List<LatLng> pointList;
    private LatLng lalng, startLat;
    /**
     * timeInterval is the ride start in epoch seconds; time holds the elapsed seconds copied at
     * stop so that save() can store them.
     */
    private long timeInterval, time1,time;
    /**
     * timeInterval_start is a copy of the start in seconds, while timeInterval_stop is set in
     * milliseconds.
     */
    private long timeInterval_start,timeInterval_stop;

    private double avg_speed;

    private ConnectivityManager cm;
    private NetworkInfo networkInfo;
    private boolean isConnect;

    /**
     * Created on the main thread, so its messages run there and may update views. Message 10 is
     * one ride tick: currentSpeed in km/h divided by 3.6 gives m/s, and times 0.001 gives the km
     * covered in one second. At 18.0 km/h that adds 0.005 km per tick, so after 200 ticks the
     * label shows "1.0 km". Other message codes fall to default.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @SuppressLint("SetTextI18n")
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 10:
                    totalDistance=totalDistance+currentSpeed/3.6*0.001;
                    // The time label shows current_time before it is incremented, so the first
                    // tick at ride start shows zero.
                    mTextView_current_time.setText(ChangeToHour.changeTomin(current_time));
                    current_time++;
                    mTextView_miles.setText(String.format(Locale.CHINA,"%.1f",totalDistance)+" km");
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * isResume is true while the ride is paused (the button then reads resume); isStop asks the
     * next fix to draw a red end marker; isStartLocation is true from start to stop.
     */
    private boolean isResume = false;
    private boolean isStop = false;
    private boolean isStartLocation = false;
    private double totalDistance = 0;
    private int current_time = 0;
    private GPSInfoService gpsinfoService = null;

    /**
     * Order matters here: initMyLocation builds mGoogleApiClient before it is connected below, and
     * initView creates the timer and finds the views before any broadcast or map callback can
     * touch them. Map setup continues in onMapReady once getMapAsync delivers the map.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MyApplication.addActivity(this);
        DensityUtils.setWindowStatusBarColor(this, R.color.colorBlack);

        setContentView(R.layout.activity_gps);
        ViewUtils.inject(this);
        gpsinfoService = new GPSInfoService(this);

        initView();
        initEvent();
        initMyLocation();

        mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
        mGoogleApiClient.connect();


        //蓝牙连接广播接收器
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(LFBluetootService.ACTION_GATT_CONNECTED);
        filter.addAction(LFBluetootService.ACTION_GATT_DISCONNECTED);
        filter.addAction(LFBluetootService.ACTION_GATT_SERVICES_DISCOVERED);
        filter.addAction(LFBluetootService.ACTION_DATA_AVAILABLE);
        // Registered here and unregistered in onDestroy. Until a connected or bonded event or a
        // valid data frame arrives, isConnect stays false and the start view refuses to start a
        // ride.
        registerReceiver(mReceiver, filter);
    }

    private void initView() {
        mTimerHandler = new Handler();
        mLin_date = findViewById(R.id.home_lin_date);
        mTextView_start_ride = findViewById(R.id.home_start_ride);
        mLin_ride = findViewById(R.id.main_bottom_lin);
        mButton_stop = findViewById(R.id.home_btn_stop);
        mButton_pause = findViewById(R.id.home_btn_pause);
        mTextView_current_time = findViewById(R.id.home_current_time);
        mTextView_sudu = findViewById(R.id.main_sudu_tv);
        mTextView_miles = findViewById(R.id.home_miles);
        mTextView_dianliang = findViewById(R.id.main_dianliang_tv);


        cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        // Holds every accepted track point for the polylines; it is cleared at each ride start.
        pointList = new ArrayList<>();

        mLocationArray = new JSONArray();

        timer = new Timer();
        // Fires immediately, then every 1000 ms, until the screen is destroyed. It is independent
        // of the ride timer.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (cm != null) {
                    mHandler.sendEmptyMessage(8);
                }
            }
        }, 0, 1000);
    }

    private void initEvent() {
        mTextView_start_ride.setOnClickListener(this);
        mLin_ride.setOnClickListener(this);
        mButton_stop.setOnClickListener(this);
        mButton_pause.setOnClickListener(this);
        findViewById(R.id.tracking_info).setOnClickListener(this);
        findViewById(R.id.back).setOnClickListener(this);
    }

    private void initMyLocation() {
        mLocationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
    }

    @OnClick({R.id.home_btn_stop, R.id.home_btn_pause, R.id.home_start_ride,R.id.tracking_info,R.id.back})
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            /**
             * 点击返回，回到主界面
             */
            case R.id.back:
                startActivity(new Intent(GPSActivity.this,MainActivity.class));
                break;
            case R.id.tracking_info:
                startActivity(new Intent(GPSActivity.this,ActivitiesAcvitity.class));
                break;

            /**
             * start to ride
             */
            case R.id.home_start_ride:
                networkInfo = cm.getActiveNetworkInfo();
                // Starting a ride depends only on the Bluetooth link flag that mReceiver keeps;
                // network state plays no part in the choice.
                if (isConnect){
                    startRide();//滑动轨迹开始记录
                }else {
                    Toast.makeText(GPSActivity.this,"Please connect your SKYWALKER.",Toast.LENGTH_LONG).show();
                }
                break;

            /**
             * 点击stop键停止轨迹记录
             */
            case R.id.home_btn_stop:
                // Stop runs in this order: the ride timer is cancelled so no further tick changes
                // the totals, isStartLocation is cleared so fixes no longer extend the track, and
                // the map loses its polylines and markers. isStop makes the next fix draw a red
                // marker, and turnToTrackHistory then hands the totals on.
                isStop = true;
                if (locationTime != null){
                   locationTime.cancel();
                }
                if (locationTask != null){
                  locationTask.cancel();
                }
                isStartLocation = false;
                mTextView_start_ride.setVisibility(View.VISIBLE);
                mLin_ride.setVisibility(View.GONE);

                if (mMap != null){
                  mMap.clear();
                }

                checkPermission();
                turnToTrackHistory();
                break;

            /**
             * 若现在状态为pause，则改为resume
             */
            case R.id.home_btn_pause:
                // Resume needs a fresh Timer and task because the old Timer was cancelled on
                // pause. Ticks restart at once with delay 0, and current_time carries on from
                // where the pause left it.
                if (isResume) {
                    isResume = false;
                    locationTime = new Timer();
                    locationTask = new TimerTask() {
                        @Override
                        public void run() {
                            mHandler.sendEmptyMessage(10);
                        }
                    };
                    locationTime.schedule(locationTask,0,1000);
                    mButton_pause.setText(R.string.homefragment_pause);
                    mButton_pause.setBackground(getResources().getDrawable(R.mipmap.main_bottom_pause));
                } else {
                    // Pause stops the ticks, so neither elapsed time nor distance grows, and the
                    // location listener skips new points while isResume is true.
                    mButton_pause.setText(R.string.homefragment_resume);
                    mButton_pause.setBackground(getResources().getDrawable(R.mipmap.main_bottom_resume));
                    locationTime.cancel();
                    isResume = true;
                }
                break;

            default:
                break;
        }
    }

    /**
     * Without fine location permission it only asks for it with request code 1. That code is
     * handled in onRequestPermissionsResult, which enables the location layer but does not start
     * the ride, so the user taps again. With permission, it resets every ride total, marks the
     * ride running and not paused, takes the latest fix as the start point, swaps the start view
     * for the ride controls and starts the one-second tick timer.
     */
    @SuppressLint("NewApi")
    private void startRide() {
        if (ContextCompat.checkSelfPermission(GPSActivity.this,Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
            Log.d(TAG, "申请权限！--onClick");
        }else {
            if (mMap != null) {
                Log.d(TAG, "有权限--onClick");
                checkPermission();
                mMap.setMyLocationEnabled(true);
                mMap.getUiSettings().setMyLocationButtonEnabled(true);
                mMap.getUiSettings().setAllGesturesEnabled(true);
            }
            totalDistance = 0.0;
            avg_speed = 0.0;
            topSpeed = 0.0;
            current_time = 0;
            mLocationArray = new JSONArray();
            pointList.clear();
            isResume = false;
            mButton_pause.setText(R.string.homefragment_pause);
            mButton_pause.setBackground(getResources().getDrawable(R.mipmap.main_bottom_pause));
            isStartLocation = true;
            startLat = new LatLng(latitude,longitude);
            mTextView_start_ride.setVisibility(View.GONE);
            mLin_ride.setVisibility(View.VISIBLE);
            mLin_date.setVisibility(View.VISIBLE);
            // Epoch seconds: dividing by 1000.0 and then casting truncates toward zero, so 1234567
            // ms gives 1234.
            timeInterval = (long)(System.currentTimeMillis()/1000.0);
            locationTime = new Timer();
            locationTask = new TimerTask() {
                @Override
                public void run() {
                    mHandler.sendEmptyMessage(10);
                }
            };
            locationTime.schedule(locationTask,0,1000);
        }
    }

    /**
     * Gathers the ride totals, opens TrackHistoryActivity with them and stores them via save(),
     * then zeroes the totals and their labels.
     */
    private void turnToTrackHistory(){
        new Thread(){
            @Override
            public void run() {
                super.run();
                SystemClock.sleep(1500);
            }
        };
        // The tick queued here is handled only after this click returns, so it runs against the
        // values reset at the end of this method.
        mHandler.sendEmptyMessage(10);
        location = changeJsonToData(mLocationArray);
        timeInterval_start = timeInterval;

        // Copied before current_time is reset so that save() stores the ride duration.
        time = current_time;

        timeInterval_stop = System.currentTimeMillis();
        // Hours are current_time/3600.00 in floating point, so 1.5 km over 600 s gives 1.5/0.1667
        // = 9.0 km/h. With current_time at 0 the double division yields Infinity or NaN rather
        // than throwing.
        avg_speed = totalDistance/(current_time/3600.00);

        Intent intent = new Intent();
        intent.setClass(this,TrackHistoryActivity.class);
        // With FLAG_ACTIVITY_CLEAR_TOP, if TrackHistoryActivity is already in the task, the
        // activities above it are finished and it is brought forward instead of a second copy
        // being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Every value except time travels as a string, so the receiving screen must parse
        // distance, topSpeed, avg_speed and timeInterval back into numbers.
        Bundle trackData = new Bundle();
        trackData.putString("location",changeJsonToData(mLocationArray));
        trackData.putString("distance",totalDistance+"");
        trackData.putString("topSpeed",topSpeed+"");
        trackData.putString("avg_speed",avg_speed+"");
        trackData.putString("timeInterval",timeInterval+"");
        trackData.putInt("time",current_time);
        intent.putExtras(trackData);
        startActivity(intent);
        // save() must run before the resets below, since it reads the same fields.
        save();

        current_time = 0;

        topSpeed = 0;
        totalDistance = 0;
        mTextView_miles.setText("0.0"+" km");
        mTextView_sudu.setText("0.0"+" km/h");
    }

    /**
     * Builds a GPSInfo from string forms of the track and totals: location, start seconds,
     * distance in km, elapsed seconds, then top and average speed in km/h. It inserts the record
     * through a new GPSInfoService.
     */
    public void save(){
        gpsinfoService = new GPSInfoService(GPSActivity.this);
        String current_location = changeJsonToData(mLocationArray);
        String current_start =String.valueOf(timeInterval);
        String current_distance =String.valueOf(totalDistance);
        String current_ntime =String.valueOf(time);
        String current_topSpeed = String.valueOf(topSpeed);
        String current_avgSpeed =String.valueOf(avg_speed);
        GPSInfo gpsinfo = new GPSInfo(
                current_location,
                current_start,
                current_distance,
                current_ntime,
                current_topSpeed,
                current_avgSpeed);
        gpsinfoService.insert(gpsinfo);
        Log.d(TAG, "save_location--"+current_location);
        Log.d(TAG, "current_start--"+current_start);
        Log.d(TAG,"current_distance--"+current_distance);
        Log.d(TAG,"current_ntime--"+current_ntime);
        Log.d(TAG,"current_topSpeed--"+current_topSpeed);
        Log.d(TAG,"current_avgSpeed--"+current_avgSpeed);
    }
    /**
     * Writes the track as JSON text by hand, each point as altitude, longitude and latitude in
     * that fixed order, with a comma after every entry but the last. Values are read with
     * getString and written without quotes, so they come out as JSON numbers; an empty array
     * yields "[]". An entry that throws JSONException is skipped after its stack trace is printed.
     */
    public String changeJsonToData(JSONArray jsonArray) {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject json = (JSONObject) jsonArray.get(i);
                String a_altitude = json.getString("altitude");
                String a_longitude = json.getString("longitude");
                String a_latitude = json.getString("latitude");
                if (i == jsonArray.length() - 1) {
                    sb.append("{\"altitude\":" + a_altitude + ",\"longitude\":" + a_longitude + ",\"latitude\":" + a_latitude + "}");
                    new LatLng(Double.valueOf(json.getString("latitude"))
                            , Double.valueOf(json.getString("longitude")));
                } else {
                    sb.append("{\"altitude\":" + a_altitude + ",\"longitude\":" + a_longitude + ",\"latitude\":" + a_latitude + "},");
                }
                if (i == 0) {
                    new LatLng(Double.valueOf(json.getString("latitude"))
                            , Double.valueOf(json.getString("longitude")));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * Before any fix it returns false, which lets the map run its default my-location behaviour.
     * Otherwise it centres on the last fix at zoom 13 and returns true, so the default is skipped.
     */
    @Override
    public boolean onMyLocationButtonClick() {
        if (mLocation == null) {
            return false;
        }
        LatLng currentPosition = new LatLng(mLocation.getLatitude(), mLocation.getLongitude());
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(currentPosition, 13.0f));
        return true;
    }

    @Override
    public void onLocationChanged(Location location) {

    }

    /**
     * Keeps the listener the map hands over when this LocationSource is activated.
     */
    @Override
    public void activate(OnLocationChangedListener onLocationChangedListener) {
        mListener = onLocationChangedListener;
    }

    @Override
    public void deactivate() {
        mLocationListener = null;
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    /**
     * Runs once the map from getMapAsync is ready. Without fine permission it asks for it, on API
     * 23 and up only, with request code 1. With permission it shows the location layer and button,
     * enables gestures and starts platform location updates through getCurrentLocation.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.mMap = googleMap;
        this.mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        if (ContextCompat.checkSelfPermission(GPSActivity.this,Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
            }
            Log.d(TAG, "申请权限！--onClick");
        } else {
            if (mMap != null) {
                Log.d(TAG, "有权限--onClick");

                checkPermission();
                mMap.setMyLocationEnabled(true);
                mMap.getUiSettings().setMyLocationButtonEnabled(true);
                mMap.getUiSettings().setAllGesturesEnabled(true);
                getCurrentLocation();
            }
        }
    }

    /**
     * Registers mLocationListener with each enabled provider, for at most one update per 1000 ms
     * and per 1 m of movement. The network provider is read after GPS, so when both are on, its
     * last known fix overwrites the GPS one in mLocation, latitude and longitude. If no last fix
     * is found, no marker is drawn and the first position arrives through the listener.
     */
    private void getCurrentLocation() {
        boolean isGpsEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean isNetworkEnabled = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        if (isGpsEnabled || isNetworkEnabled) {
            if (isGpsEnabled) {
                // Without either location permission this returns early, which also skips the
                // network provider and the marker.
                if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                mLocationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER,
                        1000,
                        1,
                        mLocationListener);

                mLocation = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

                if (mLocation != null) {
                    Log.d(TAG, mLocation.getLatitude() + "--gps--" + mLocation.getLongitude());
                    longitude = mLocation.getLongitude();
                    latitude = mLocation.getLatitude();
                }
            }
            if (isNetworkEnabled) {
                mLocationManager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER,
                        1000,
                        1,
                        mLocationListener);
                checkPermission();
                mLocation = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

                if (mLocation != null) {
                    Log.d(TAG, mLocation.getLatitude() + "--wifi--" + mLocation.getLongitude());
                    longitude = mLocation.getLongitude();
                    latitude = mLocation.getLatitude();
                }
            }
        }


        if (mLocation != null) {
            drawMarker(mLocation, R.mipmap.location_green);
        }
    }
    /**
     * clear() removes every marker and polyline, including a drawn track, before the single marker
     * is added and the camera animates to it at zoom 13.
     */
    private void drawMarker(Location location, int resourceID) {
        if (mMap != null) {
            mMap.clear();
            LatLng gps = new LatLng(location.getLatitude(), location.getLongitude());
            markerOptions = new MarkerOptions().position(gps).icon(BitmapDescriptorFactory.fromResource(resourceID)).title("Current Position");
            marker = mMap.addMarker(markerOptions);
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(gps, 13));
        }
    }

    /**
     * Uses the spherical law of cosines on a 6371 km sphere and returns metres. Two points 0.001
     * degrees of latitude apart on one meridian give 0.001·π/180 ≈ 1.745e-5 rad; times 6371 km
     * that is about 0.111 km, or 111 m. For identical points, rounding can push the acos argument
     * just above 1, giving NaN, which fails every comparison in the listener.
     */
    public double getDistance(LatLng startPosition, LatLng currentPosition) {

        double r = 6371;// 地球半径千米
        double x1 = startPosition.latitude * (Math.PI / 180);// 角度换算成弧度
        double x2 = currentPosition.latitude * (Math.PI / 180);
        double y1 = startPosition.longitude * (Math.PI / 180);
        double y2 = currentPosition.longitude * (Math.PI / 180);

        double d = Math.acos(Math.sin(x1) * Math.sin(x2) + Math.cos(x1) * Math.cos(x2) * Math.cos(y2 - y1));
        return r * d * 1000;
    }

    /**
     * Receives platform fixes from GPS and network. During a ride startLat is the last point of the
     * track, or where the ride started while the track is empty; otherwise it is the previous fix.
     */
    private LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (location != null) {
                // Must run before latitude and longitude are overwritten below, since it reads the
                // previous fix.
                if (!isStartLocation) startLat = new LatLng(latitude,longitude);
                Log.d(TAG, "onLocationChanged2---" + "latitude2=" + String.valueOf(latitude) +"longitude="+ String.valueOf(longitude));
                mLocation = location;
                latitude = mLocation.getLatitude();
                longitude = mLocation.getLongitude();
                altitude = mLocation.getAltitude();

                lalng = new LatLng(latitude,longitude);

                Log.d(TAG, "onLocationChanged2---" + "latitude3=" + String.valueOf(latitude) +"longitude="+ String.valueOf(longitude));

                distance = getDistance(startLat,lalng);
                Log.d(TAG, "distance=" + distance);
                // A point is added to the drawn track only when it is at least 100 m from the
                // last point of the track (or the ride's start), a ride is running, and the ride
                // is not paused. This keeps GPS jitter out of the line.
                if (distance >= 100 && isStartLocation && !isResume) {

                    // Each accepted point is kept twice: as JSON for storage and as a LatLng in
                    // pointList for drawing.
                    mLocationObject = changeDataToJson(altitude, longitude, latitude);
                    mLocationArray.put(mLocationObject);

                    // getSpeed() is in m/s, while the Bluetooth path stores topSpeed in km/h, so
                    // it is turned into km/h first.
                    if (topSpeed < mLocation.getSpeed() * 3.6){
                        topSpeed = mLocation.getSpeed() * 3.6;
                    }

                    // Each accepted point creates another polyline that is given the whole
                    // pointList and drawn over the earlier ones. mMap is already set here, because
                    // updates are requested only from paths that run after onMapReady has stored
                    // the map.
                    rectOptions = new PolylineOptions();
                    rectOptions.add(lalng);

                    polyline = mMap.addPolyline(rectOptions);
                    polyline.setWidth(15);
                    polyline.setColor(Color.RED);
                    polyline.setGeodesic(true);
                    pointList.add(lalng);
                    polyline.setPoints(pointList);
                    // Moving startLat to the accepted point makes the next 100 m count from here.
                    startLat = lalng;

                    Log.d(TAG, "speed=" + topSpeed);
                }
                // Set by the stop button, so the first fix after a stop puts a red marker on the
                // cleared map at that place, and the flag resets.
                if (isStop) {
                    drawMarker(mLocation, R.mipmap.location_red);
                    isStop = false;
                }
            }
        }
        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {
        }
        @Override
        public void onProviderEnabled(String s) {
        }
        @Override
        public void onProviderDisabled(String s) {
        }
    };

    /**
     * Packs one fix into a JSONObject. JSONObject.put throws for non-finite numbers, and in that
     * case the object is returned without the remaining keys.
     */
    public JSONObject changeDataToJson(double altitude,
                                       double longitude,
                                       double latitude) {
        JSONObject json = new JSONObject();
        try {
            json.put("altitude", altitude);
            json.put("longitude", longitude);
            json.put("latitude", latitude);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Handles request code 1 from startRide and onMapReady. An empty result array, as when the
     * request is interrupted, is ignored. On a grant with the map ready it repeats the setup from
     * onMapReady; a denial only logs.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d(TAG, "requestCode=" + requestCode);
        if (requestCode == 1) {
            if (grantResults.length > 0) {
                // 权限被允许
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (mMap != null) {
                        checkPermission();
                        mMap.setMyLocationEnabled(true);
                        mMap.getUiSettings().setMyLocationButtonEnabled(true);
                        mMap.getUiSettings().setAllGesturesEnabled(true);
                        getCurrentLocation();
                    }
                } else {
                    Log.d(TAG, "权限被拒绝--onRequestPermissionsResult");
                }
            }
        }
    }

    //获取蓝牙返回速度、电量信息
    @SuppressLint("NewApi")
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

        // Keeps isConnect in step with bond and GATT events. A data frame counts only if it is
        // exactly 6 bytes long, starts with 0xAA and ends with 0xBB; byte 1 is the command and
        // bytes 2 and 3 are its values.
        @SuppressLint({"DefaultLocale", "SetTextI18n"})
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            int command, num_h, num_l;
            int dianliang, sudu;

            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                // A bond state other than none or bonded, including the -1 default, leaves
                // isConnect unchanged.
                final int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);

                switch (bondState) {
                    case BluetoothDevice.BOND_NONE:
                        isConnect = false;
                        break;
                    case BluetoothDevice.BOND_BONDED:
                        isConnect = true;
                        break;
                }
            } else if (LFBluetootService.ACTION_GATT_CONNECTED.equals(action)) {
                isConnect = true;

            } else if (LFBluetootService.ACTION_GATT_DISCONNECTED.equals(action)) {
                isConnect = false;
            } else if (LFBluetootService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {

            } else if (LFBluetootService.ACTION_DATA_AVAILABLE.equals(action)) {
                final byte[] txValue = intent.getByteArrayExtra(LFBluetootService.EXTRA_DATA);
                if (txValue.length == 6 && (txValue[0] & 0xFF) == 0xAA && (txValue[txValue.length - 1] & 0xFF) == 0xBB) {
                    // A valid frame also counts as proof of connection and turns the start view
                    // green.
                    isConnect = true;

                    mTextView_start_ride.setBackground(getResources().getDrawable(R.mipmap.main_start_ride_green));
                    mTextView_start_ride.setTextColor(getResources().getColor(R.color.text_white));

                    // Masking with 0xFF turns the signed bytes into 0 to 255, so the values below
                    // are never negative.
                    command = (txValue[1] & 0xFF);
                    num_h = (txValue[2] & 0xFF);
                    num_l = (txValue[3] & 0xFF);

                    Log.d(TAG, "command=" + command + "valueH=" + num_h + "valueL=" + num_l);

                    switch (command) {
                        /**数据解析
                         **/
                        case 0xf1:
                            // Byte 2 is the battery percentage, clamped to 100; byte 3 is the
                            // speed in tenths of km/h, clamped to 200, that is 20.0 km/h. For
                            // num_h 80 and num_l 150 the labels show "80%" and "15.0 km/h",
                            // currentSpeed becomes 15.0, and topSpeed rises to 15.0 if it was
                            // lower.
                            if (num_h < 0) {
                                dianliang = 0;
                            } else if (num_h > 100) {
                                dianliang = 100;
                            } else {
                                dianliang = num_h;
                            }

                            if (num_l < 0) {
                                sudu = 0;
                            } else if (num_l > 200) {
                                sudu = 200;
                            } else {
                                sudu = num_l;
                            }
                            float num_ten = (float) (sudu * num / 10.0);
                            // The ride timer adds this speed every second, so distance follows the
                            // latest frame until the next one arrives.
                            currentSpeed = sudu / 10.0;
                            if (sudu * num / 10.0 > topSpeed){
                                topSpeed = sudu * num / 10.0;
                            }
                            mTextView_dianliang.setText(dianliang + "%");
                            mTextView_sudu.setText(String.format("%.1f",sudu/10.0f) + " km/h");

                            Log.d(TAG, "num_ten=" + num_ten + "sudu=" + String.format("%.1f",sudu/10.0f) + "valueL=" + sudu);
                            break;


                        // Frames with any other command are accepted as a sign of connection but
                        // change no reading.
                        default:
                            break;
                    }
                }
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Matches the connect() and registerReceiver() in onCreate. The receiver must be
        // unregistered here or the registration outlives the screen; so must the timers and the
        // location updates.
        mGoogleApiClient.disconnect();
        unregisterReceiver(mReceiver);
        timer.cancel();
        if (locationTime != null){
            locationTime.cancel();
        }
        mLocationManager.removeUpdates(mLocationListener);
    }

    public void checkPermission(){
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
    }
}
