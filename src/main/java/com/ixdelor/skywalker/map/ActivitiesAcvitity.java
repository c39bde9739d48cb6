/*
 * Lists the activities stored in the local database. Each time the screen resumes, showView reads
 * every gpsinfo row through GPSInfoService.select(). It turns each row into an ActivitiesBean,
 * parsing the JSON "location" column into LocationBean points, and gives the list to a
 * MyListViewAdapters on the sticky-header list view. initView must run before initEvent, because
 * initEvent uses the views and lists created there. onResume empties mList first, so a rebuilt
 * list never repeats rows.
 */
package com.ixdelor.skywalker.map;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.ixdelor.skywalker.R;
import com.ixdelor.skywalker.utils.DensityUtils;
import com.ixdelor.skywalker.utils.MyApplication;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivitiesAcvitity extends Activity implements View.OnClickListener, OnMapReadyCallback, StickyListHeadersListView.IXListViewListener, AbsListView.OnScrollListener {
    private static final String TAG = "ActivitiesAcvitity";
    private StickyListHeadersListView mListview;
    private TextView mText_title;
    private ImageView mImage_back;
    private GoogleMap mMap;
    /**
     * One bean per database row. It is refilled from scratch by onResume/showView and handed to a
     * new adapter each time.
     */
    private List<ActivitiesInfo.ActivitiesBean> mList;
    private MyListViewAdapters myAdapter;
    private ActivitiesInfo.ActivitiesBean.LocationBean locationBean;
    /**
     * Replaced with a fresh list for every row that has a location, so each bean keeps its own
     * points.
     */
    private List<ActivitiesInfo.ActivitiesBean.LocationBean> locationBeanList;
    private Cursor mCursor;
    private GPSInfoService gpsinfoService;
    Intent intent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.addActivity(this);
        DensityUtils.setWindowStatusBarColor(this, R.color.colorBlack);
        setContentView(R.layout.activity_activities_acvitity);
        // Runs after setContentView so the annotated views exist; it wires the @OnClick handler
        // below to the back button.
        ViewUtils.inject(this);
        initView();
        initEvent();
    }

    private void initView() {
        findViewById(R.id.top_action_tv).setVisibility(View.GONE);
        mText_title = findViewById(R.id.top_action_title);
        mImage_back = findViewById(R.id.top_action_back);
        mListview = findViewById(R.id.listView);
        mList = new ArrayList<>();
        locationBeanList = new ArrayList<>();
    }

    private void initEvent() {
        mText_title.setText("Activities");
        //设置滚动监听器
        mListview.setMyScrollListener(this);
        //设置是否显示下拉刷新view
        mListview.setPullRefreshEnable(true);
        //设置是否显示上拉加载更多view
        mListview.setPullLoadEnable(true);
        //设置xListViewListener 监听，用于实现下拉刷新和上拉加载更多的回调
        mListview.setXListViewListener(this);
        // 指定业务逻辑层
        gpsinfoService = new GPSInfoService(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Without this clear, returning from the history screen would append every row a second
        // time.
        mList.clear();
        showView();
    }

    private void showView() {
        // When this is null, nothing below runs: the list keeps its previous adapter and no toast
        // is shown.
        mCursor = gpsinfoService.select();
        Log.d(TAG, "mCursor--" + mCursor);
        if (mCursor != null) {
            while (mCursor.moveToNext()) {
                ActivitiesInfo.ActivitiesBean activitiesBean = new ActivitiesInfo.ActivitiesBean();
                // These column names must match the ones created in DBOpenHelper. Every value is
                // read as text.
                activitiesBean.setTimeInterval(mCursor.getString(mCursor.getColumnIndex("timeInterval")));//时间戳
                activitiesBean.setDistance(mCursor.getString(mCursor.getColumnIndex("distance")));
                activitiesBean.setTime(mCursor.getString(mCursor.getColumnIndex("time")));
                activitiesBean.setTopSpeed(mCursor.getString(mCursor.getColumnIndex("topspeed")));
                activitiesBean.setAvgSpeed(mCursor.getString(mCursor.getColumnIndex("avgspeed")));
                Log.d(TAG, "showView_distance--" + mCursor.getString(mCursor.getColumnIndex("distance")));
                JSONArray jsonArray;
                try {
                    // A row with a null location still becomes a bean, just without a location
                    // list.
                    if (mCursor.getString(mCursor.getColumnIndex("location")) != null) {
                        String location = mCursor.getString(mCursor.getColumnIndex("location"));
                        Log.d(TAG, "ActivitiesAcvitity_location1--" + location);
                        Log.d(TAG, "ActivitiesAcvitity_location1--" + location);
                        // Expects an array of objects with longitude, latitude and altitude
                        // fields, each read as a string. A missing key or malformed text throws
                        // JSONException.
                        jsonArray = new JSONArray(location);
                        // 每条活动使用自己的位置列表
                        locationBeanList = new ArrayList<>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            //经纬度
                            String longitude = jsonObject.getString("longitude");
                            String latitude = jsonObject.getString("latitude");
                            //海拔
                            String altitude_Str = jsonObject.getString("altitude");
                            locationBean = new ActivitiesInfo.ActivitiesBean.LocationBean();
                            locationBean.setAltitude(altitude_Str);
                            locationBean.setLatitude(latitude);
                            locationBean.setLongitude(longitude);
                            // For a row whose location holds three objects, this leaves a
                            // three-element list attached to that row's bean.
                            locationBeanList.add(locationBean);
                        }
                        activitiesBean.setLocation(locationBeanList);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Outside the try block, so a row whose JSON failed to parse is still listed; it
                // just lacks the points added after the failure.
                mList.add(activitiesBean);
            }
            // Closed only after every row has been copied into beans, since the beans keep plain
            // strings rather than cursor references.
            mCursor.close();
            if (mList != null && !mList.equals("null") && !mList.isEmpty()) {
                // A new adapter is built over the current list on every resume, rather than
                // updating the old one.
                myAdapter = new MyListViewAdapters(this, mList);
                myAdapter.notifyDataSetChanged();
                mListview.setAdapter(myAdapter);
            } else {
                // Clearing the adapter removes rows left from an earlier resume, for example after
                // the last activity was deleted.
                mListview.setAdapter(null);
                Toast.makeText(this, "no activities", Toast.LENGTH_SHORT).show();
            }
        }
    }

    //点击事件
    @OnClick({R.id.top_action_back})
    @Override
    public void onClick(View view) {
        // Only the back button is bound, through the @OnClick annotation, and it simply closes the
        // screen.
        switch (view.getId()) {
            case R.id.top_action_back:
                finish();
                break;
        }
    }

    /**
     * Uses request code 1 for the fine-location request. Without that permission it returns before
     * enabling the my-location layer, whose setter needs location permission.
     */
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
        }
    }

    public void checkPermission() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
    }

    /**
     * 停止刷新、加载动作
     */
    private void onLoad() {
        //停止刷新
        mListview.stopRefresh();
        //停止加载
        mListview.stopLoadMore();
        // Sets the label the list header shows as the last refresh time.
        mListview.setRefreshTime("Just Now");
    }

    /**
     * 下拉刷新监听回调
     */
    @Override
    public void onRefresh() {

    }

    /**
     * 上拉加载监听回调
     */
    @Override
    public void onLoadMore() {

    }

    /**
     * 滚动监听回调
     */
    @Override
    public void onScrollStateChanged(AbsListView absListView, int i) {

    }

    @Override
    public void onScroll(AbsListView absListView, int i, int i1, int i2) {

    }

}
