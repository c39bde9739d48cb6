/*
 * Shows one saved activity in detail. initView copies the intent extras (timestamp, distance,
 * speeds, time and the JSON point array), and initEvent formats them into the header and stat
 * texts. Every onResume requests the map again, and onMapReady then draws the route from the JSON
 * points if fine location is granted; otherwise onRequestPermissionsResult draws it once the
 * request is approved. Deleting takes two taps: the delete button opens the confirm overlay, and
 * confirming removes the matching gpsinfo row through GPSInfoService and returns to
 * ActivitiesAcvitity. initView must run before initEvent, because initEvent parses the fields that
 * initView fills.
 */
package com.ixdelor.skywalker.map;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.widget.ImageView;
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

/**
 * 活动界面--历史界面
 */
public class ActivitiesToHistory extends AppCompatActivity implements View.OnClickListener, OnMapReadyCallback {
    private static final String TAG = "ActivitiesToHistory";
    //地图
    private GoogleMap mMap;
    SupportMapFragment mapFragment;
    //地图画线
    private PolylineOptions rectOptions;
    private Polyline polyline;
    private LatLng lalng;
    /**
     * Holds every point drawn so far. Each drawTrack call adds one point and assigns the whole
     * list to a new polyline.
     */
    private List<LatLng> pointList;
    // 存放位置数组的JSONArray
    private JSONArray jsonArray;
    /**
     * Together with latitude, this holds the point currently being drawn. drawTrack reads both
     * fields, so they must be set before each call.
     */
    private Double longitude = 0.0;
    private Double latitude = 0.0;

    // 返回按钮
    private ImageView mButton_activities;
    // 删除按钮
    private TextView mButton_delete;
    // 设遮罩层
    private LinearLayout ll_dialog, activity_history_do;
    /**
     * ll_dialog is the delete-confirm overlay; activity_history_do is the panel with the delete
     * and cancel actions.
     */
    private ImageView activities_do_view;
    // 时间戳（轨迹意图传过来的）
    private String myTimeInter;
    // 距离（轨迹意图传过来的）
    private String myDistance;
    // 最高速度
    private String myTopSpeed;
    // 平均速度
    private String myAvgSpeed;
    // 时间
    private String myTime;
    //分享的文本
    private String share_text;
    // 位置数组（经纬度和海拔）
    private String myLocation;
    // 头部信息（日期和时间）
    private TextView mText_detail_date;
    private TextView mText_time;
    private TextView mText_title;
    // 距离、最高速度、平均速度
    private TextView mTop_Speed;
    private TextView mAvg_Speed;
    private TextView mDistance;
    Intent intent;
    // 共享参数
    private SharedPreferences preferences;
    private GPSInfoService gpsinfoService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.addActivity(this);
        DensityUtils.setWindowStatusBarColor(this, R.color.colorBlack);
        setContentView(R.layout.activity_activities_to_history);
        ViewUtils.inject(this);
        initView();
        initEvent();
    }

    private void initView() {
        mButton_activities = findViewById(R.id.activities_to_history_back);
        mButton_delete = findViewById(R.id.activities_to_history_delete);
        mText_detail_date = findViewById(R.id.activities_to_history_detail_date);
        mText_time = findViewById(R.id.activities_to_history_time);
        mText_title = findViewById(R.id.activities_to_history_date);
        mTop_Speed = findViewById(R.id.activity_top_speed);
        mAvg_Speed = findViewById(R.id.activity_avg_speed);
        mDistance = findViewById(R.id.activities_distance);
        // 删除活动
        activity_history_do = findViewById(R.id.activity_history_do);
        // 遮罩层
        ll_dialog = findViewById(R.id.ll_dialog);
        preferences = MyApplication.preferences;
        pointList = new ArrayList<>();

        // 获取活动界面传过来的对象
        Intent intent = getIntent();
        // initEvent parses myTimeInter and myTime with no null check, so the extras bundle with
        // both keys is required.
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // Keys must match exactly what the sender put in the bundle, including the mixed
                // styles "topSpeed" and "avg_speed".
                myTimeInter = bundle.getString("timeInterval");
                myDistance = bundle.getString("distance");
                myTopSpeed = bundle.getString("topSpeed");
                myAvgSpeed = bundle.getString("avg_speed");
                myTime = bundle.getString("time");
                myLocation = bundle.getString("JsonArray");
                Log.d(TAG, "myTimeInter==" + myTimeInter);
                Log.d(TAG, "myTime==" + myTime);
                Log.d(TAG, "myAvgSpeed==" + myAvgSpeed);
                Log.d(TAG, "myLocation==" + myLocation);
                Log.d(TAG, "" + myTimeInter + "--" + myDistance + "--" + myTime + "--" + myLocation);
            }
        }
    }

    /**
     * 事件
     */
    @SuppressLint({"DefaultLocale", "SetTextI18n"})
    private void initEvent() {
        mButton_delete.setOnClickListener(this);
        mButton_activities.setOnClickListener(this);
        // 控件点击事件
        findViewById(R.id.activities_do_view).setOnClickListener(this);
        findViewById(R.id.activities_to_history_cancel).setOnClickListener(this);
        findViewById(R.id.activities_to_history_delete).setOnClickListener(this);
        findViewById(R.id.dialog_cancel).setOnClickListener(this);
        findViewById(R.id.dialog_ok).setOnClickListener(this);
        // 获取星期
        if (Long.valueOf(myTimeInter) > 0) {
            mText_title.setText(ChangeToHour.changeTimeToWeek(Long.valueOf(myTimeInter) * 1000));
            // When getTime_12_24 returns true, changeTimeToDetailDate2 formats the detail date;
            // otherwise changeTimeToDetailDate does.
            if (ChangeToHour.getTime_12_24(this)) {
                mText_detail_date.setText(ChangeToHour.changeTimeToDetailDate2(Long.valueOf(myTimeInter) * 1000));
            } else {
                mText_detail_date.setText(ChangeToHour.changeTimeToDetailDate(Long.valueOf(myTimeInter) * 1000));
            }
        }
        // 距离
        if (myDistance != null) {
            // Uses one decimal in the default locale (the DefaultLocale lint warning is suppressed
            // above). For example, "12.345" shows as "12.3 km", and a missing extra shows "0.0
            // km".
            float distance = (float) (Double.valueOf(myDistance) * 1.0);
            mDistance.setText(String.format("%.1f", distance) + " km");
        } else {
            mDistance.setText("0.0 km");
        }
        //最高速度
        if (myTopSpeed != null) {
            float topSpeed = (float) (Double.valueOf(myTopSpeed) * 1.0);
            mTop_Speed.setText(String.format("%.1f", topSpeed) + " km/h");
        } else {
            mTop_Speed.setText("0.0 km/h");
        }
        //平均速度
        if (myAvgSpeed != null) {
            float avgSpeed = (float) (Double.valueOf(myAvgSpeed) * 1.0);
            mAvg_Speed.setText(String.format("%.1f", avgSpeed) + " km/h");
        } else {
            mAvg_Speed.setText("0.0 km/h");
        }
        // 时间
        mText_time.setText(ChangeToHour.changeTomin(Integer.valueOf(myTime)));
    }

    /**
     * 点击事件
     */
    @Override
    public void onClick(View view) {
        // Moves between overlays: do_view opens the action panel, delete swaps that panel for the
        // confirm dialog, and each cancel hides its own layer. Only dialog_ok changes stored data.
        switch (view.getId()) {
            case R.id.activities_to_history_back:
                finish();
                break;
            case R.id.activities_to_history_delete:
                activity_history_do.setVisibility(View.INVISIBLE);
                ll_dialog.setVisibility(View.VISIBLE);

                break;
            case R.id.activities_do_view:
                activity_history_do.setVisibility(View.VISIBLE);
                break;
            case R.id.activities_to_history_cancel:
                activity_history_do.setVisibility(View.INVISIBLE);
                break;
            case R.id.dialog_ok:
                ll_dialog.setVisibility(View.INVISIBLE);
                // Only the timestamp is filled in on the GPSInfo passed to delete.
                gpsinfoService = new GPSInfoService(getApplicationContext());
                GPSInfo gpsInfo = new GPSInfo();
                gpsInfo.setTimeInterval(myTimeInter);
                gpsinfoService.delete(gpsInfo);

                Intent intent = new Intent(this, ActivitiesAcvitity.class);
                // CLEAR_TOP finishes this screen and any others above the list screen. The list
                // screen runs onResume again and rereads the database, so the deleted row
                // disappears.
                startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                break;
            case R.id.dialog_cancel:
                ll_dialog.setVisibility(View.INVISIBLE);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        //地图
        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        //设置地图样式
        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        //开启位置权限
        if (ContextCompat.checkSelfPermission
                (this, Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
            }
            Log.d(TAG, "申请权限！--onClick");
            return;
        }
        if (mMap != null) {
            Log.d(TAG, "有权限--onClick");
            checkPermission();
            mMap.setMyLocationEnabled(true);
            mMap.getUiSettings().setMyLocationButtonEnabled(true);
            mMap.getUiSettings().setAllGesturesEnabled(true);
            try {
                // Emptied before reparsing so a repeated onMapReady does not add the same points
                // to the track twice.
                pointList.clear();
                jsonArray = new JSONArray(myLocation);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    //经纬度
                    longitude = Double.valueOf(jsonObject.getString("longitude"));
                    latitude = Double.valueOf(jsonObject.getString("latitude"));
                    // The first point gets the green marker and the last gets the red one. With
                    // three points, i=0 is green and i=2 is red. With a single point only the
                    // green marker is placed, because the first branch wins.
                    if (i == 0) {
                        LatLng latLng = new LatLng(latitude, longitude);
                        mMap.addMarker(new MarkerOptions()
                                .position(latLng)
                                .icon(BitmapDescriptorFactory
                                        .fromResource(R.mipmap.location_green)));
                    } else if (i == (jsonArray.length() - 1)) {
                        LatLng latLng = new LatLng(latitude, longitude);
                        mMap.addMarker(new MarkerOptions()
                                .position(latLng)
                                .icon(BitmapDescriptorFactory
                                        .fromResource(R.mipmap.location_red)));
                    }
                    // Called once per point. Three points therefore add three polylines with 1, 2
                    // and 3 points, and the last one spans the whole route.
                    drawTrack();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * 画轨迹
     */
    private void drawTrack() {
        // Draws from the latitude and longitude fields set by the caller, not from parameters.
        lalng = new LatLng(latitude, longitude);
        rectOptions = new PolylineOptions();
        rectOptions.add(lalng);
        polyline = mMap.addPolyline(rectOptions);
        // Every segment gets the same style: 15 px wide, red, and drawn along geodesic curves.
        polyline.setWidth(15);
        polyline.setColor(Color.RED);
        polyline.setGeodesic(true);//测地线
        // pointList is emptied before each redraw, so a resume or a permission grant draws the
        // track once.
        pointList.add(lalng);
        // Replaces the single point given to rectOptions with the whole accumulated list.
        polyline.setPoints(pointList);
    }

    public void checkPermission() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
    }

    /**
     * Handles the request made in onMapReady with code 1. Only grantResults[0] is checked, because
     * exactly one permission was requested.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d(TAG, "requestCode=" + requestCode);
        // An empty grantResults array, as when the request is interrupted, is ignored.
        if (requestCode == 1 && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (mMap != null) {
                    checkPermission();
                    mMap.setMyLocationEnabled(true);
                    mMap.getUiSettings().setMyLocationButtonEnabled(true);
                    mMap.getUiSettings().setAllGesturesEnabled(true);
                    try {
                        pointList.clear();
                        jsonArray = new JSONArray(myLocation);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            //经纬度
                            longitude = Double.valueOf(jsonObject.getString("longitude"));
                            latitude = Double.valueOf(jsonObject.getString("latitude"));
                            // Draws the same route as onMapReady but adds no start or end markers.
                            drawTrack();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // On denial the map stays without a track until onMapReady runs again on a later
                // resume.
                Log.d(TAG, "权限被拒绝--onRequestPermissionsResult");
            }
        }
    }
}
