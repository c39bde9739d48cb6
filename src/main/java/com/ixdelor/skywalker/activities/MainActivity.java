/*
 * Shows a live dashboard for a Bluetooth device and sends it power and light commands. A receiver
 * takes bond-state and LFBluetootService broadcasts and parses six-byte data frames into odometer,
 * trip, power, battery and speed readouts. Taps send hex frames through the LFBluetootService
 * singleton and open other screens. Three flags are shared across these paths: isConnect is
 * written by the receiver and read by clicks and the timer thread; isStart is flipped by both taps
 * and 0xF7 frames; animGon makes the first data frame redraw the layout once. A single-shot timer
 * shows the failure state if nothing has connected within ten seconds.
 */
package com.ixdelor.skywalker.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.ixdelor.skywalker.R;
import com.ixdelor.skywalker.bluetooth.DiscoverActivity;
import com.ixdelor.skywalker.bluetooth.LFBluetootService;
import com.ixdelor.skywalker.map.GPSActivity;
import com.ixdelor.skywalker.utils.CheckAppUpdataUtils;
import com.ixdelor.skywalker.utils.Constants;
import com.ixdelor.skywalker.utils.DensityUtils;
import com.ixdelor.skywalker.utils.MyApplication;

import java.io.UnsupportedEncodingException;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends Activity implements View.OnClickListener {

    @ViewInject(R.id.main_light)
    ImageView main_light;
    @ViewInject(R.id.failure_electricity)
    ImageView failure_electricity;
    @ViewInject(R.id.failure_bg)
    ImageView failure_bg;
    @ViewInject(R.id.failer_text)
    TextView failer_text;
    @ViewInject(R.id.failer_speed)
    TextView failer_speed;
    @ViewInject(R.id.failer_dst_km)
    TextView failer_dst_km;
    @ViewInject(R.id.failer_odo_km)
    TextView failer_odo_km;
    @ViewInject(R.id.failer_speed_type)
    TextView failer_speed_type;
    @ViewInject(R.id.failer_text_track)
    TextView failer_text_track;
    @ViewInject(R.id.failer_text_mode)
    TextView failer_text_mode;
    @ViewInject(R.id.failure_failure)
    ImageView failure_failure;
    @ViewInject(R.id.failer_mode)
    RelativeLayout failer_mode;
    @ViewInject(R.id.failer_track)
    RelativeLayout failer_track;
    @ViewInject(R.id.failure_yuan)
    ImageView failure_yuan;
    @ViewInject(R.id.failer_dst)
    TextView failer_dst;
    @ViewInject(R.id.failer_km1)
    TextView failer_km1;
    @ViewInject(R.id.failer_km2)
    TextView failer_km2;
    @ViewInject(R.id.failer_odo)
    TextView failer_odo;
    @ViewInject(R.id.failer_switch)
    ImageView failer_switch;
    /**
     * Power state that the screen shows. It starts true and is flipped by switch taps and by 0xF7
     * frames. While false, mileage, battery and speed frames are ignored and the mode and track
     * buttons do nothing.
     */
    private boolean isStart = true;
    /**
     * Light toggle state. It starts true and flips on every tap, whether or not a connection
     * exists.
     */
    private boolean isOpen = true;
    /**
     * Volatile because the timer task reads it on the Timer's own thread, while the receiver
     * writes it on the main thread.
     */
    private volatile boolean isConnect;
    private Handler mHandler;
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                // Shows the failure icon, stops the spinner and hides the speed readout; the trip
                // and odometer texts keep whatever they showed.
                failure_failure.setVisibility(View.VISIBLE);
                failer_text.setText("Failure");
                failure_yuan.clearAnimation();
                failure_yuan.setVisibility(View.GONE);
                failer_speed.setVisibility(View.GONE);
                failer_speed_type.setVisibility(View.GONE);
            }else if (msg.what==0){
                changeView();
                // A power-state frame may have turned the screen off before this posted layout.
                if (!isStart){
                    OffchangeView();
                }
            }

            super.handleMessage(msg);
        }
    };
    /**
     * Used once: onCreate schedules the task for 10000 ms, and onDestroy cancels it.
     */
    Timer timer = new Timer();
    TimerTask task = new TimerTask() {
        @Override
        public void run() {
            // Views may only be touched on the main thread, so the task posts message 1 to handler
            // instead of changing them here.
            if(!isConnect){
                Message msg = new Message();
                msg.what = 1;
                handler.sendMessage(msg);
            }
        }
    };
    /**
     * Becomes true once a data frame has posted message 0. A GATT disconnect resets it, so the
     * first frame after reconnecting redraws the on layout again.
     */
    private boolean animGon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DensityUtils.setWindowStatusBarColor(MainActivity.this, R.color.colorBlack);
        setContentView(R.layout.activity_main);
        MyApplication.addActivity(this);
        // Must follow setContentView so the @ViewInject fields and @OnClick bindings can find
        // their views; Roundrotat and every later method depend on these fields.
        ViewUtils.inject(this);
        initEvent();
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        //蓝牙Gatt连接服务
        intentFilter.addAction(LFBluetootService.ACTION_GATT_CONNECTED);
        //蓝牙Gatt断开服务
        intentFilter.addAction(LFBluetootService.ACTION_GATT_DISCONNECTED);
        //发现GATT服务
        intentFilter.addAction(LFBluetootService.ACTION_GATT_SERVICES_DISCOVERED);
        //返回包数据
        intentFilter.addAction(LFBluetootService.ACTION_DATA_AVAILABLE);
        // Registered here and unregistered in onDestroy.
        registerReceiver(mReceiver, intentFilter);
        CheckAppUpdataUtils.checkUpdate(MainActivity.this, Constants.PREFERENCES_UPDATE_URL + getPackageName());
        // The spinner keeps turning until changeView or failure message 1 clears it.
        Roundrotat();
        timer.schedule(task,10000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mReceiver);
        // Cancelling drops the task if it has not run yet, so no failure message reaches a
        // destroyed screen.
        timer.cancel();
    }
    private void Roundrotat() {
        Animation anim = AnimationUtils.loadAnimation(MainActivity.this, R.anim.tip);
        anim.setInterpolator(new LinearInterpolator());// 设置插值器
        failure_yuan.startAnimation(anim);
    }

    private void initEvent() {
        mHandler = new Handler();
    }

    @Override
    @OnClick({2131230724, R.id.failer_switch, R.id.failer_mode, R.id.failer_track,R.id.top_set, R.id.main_light,R.id.top_back,R.id.failure_failure})
    public void onClick(View view) {

        switch (view.getId()) {
            //开关机
            case R.id.failer_switch:
                // The layout switches at once from the local flag instead of waiting for a status
                // frame. A later 0xF7 frame can still set isStart back.
                if (isConnect){
                    if (isStart){
                        // Frame layout is AA, command, value, check byte, BB; command 0F with
                        // value 00 turns off, 01 turns on.
                        LFBluetootService.getInstent().sendHexString("AA"+"0F"+"00"+"0C"+"BB");
                        OffchangeView();
                        isStart = false;
                    }else{
                        LFBluetootService.getInstent().sendHexString("AA"+"0F"+"01"+"0B"+"BB");
                        changeView();
                        isStart = true;
                    }
                }else {
                    DensityUtils.disconnectDialog(MainActivity.this);
                }


                break;
            //切换模式
            case R.id.failer_mode:
                if (isConnect){
                    // When connected but powered off, the tap does nothing and no dialog appears;
                    // the track button below behaves the same way.
                    if (isStart){
                        startActivity(new Intent(MainActivity.this, ModelActivity.class));
                    }
                }else {
                    DensityUtils.disconnectDialog(MainActivity.this);
                }
                break;
            //跳转轨迹界面
            case R.id.failer_track:
                if (isConnect){
                    if (isStart){
                        startActivity(new Intent(MainActivity.this, GPSActivity.class));
                    }
                }else {
                    DensityUtils.disconnectDialog(MainActivity.this);
                }
                break;
            //故障界面
            case R.id.failure_failure:
                // Opens the failure screen with no connection or power check.
                startActivity(new Intent(MainActivity.this, FailureActivity.class));
                break;
            //开关灯
            case R.id.main_light:
                // Not gated on isConnect. Because isOpen starts true, the first tap sends value 00
                // and the next sends 04, alternating after that.
                if (isOpen){
                    LFBluetootService.getInstent().sendHexString("AA"+"3F"+"00"+"0A"+"BB");
                    isOpen = false;
                }else {
                    LFBluetootService.getInstent().sendHexString("AA"+"3F"+"04"+"09"+"BB");
                    isOpen = true;
                }

                break;
            case R.id.top_back:
                startActivity(new Intent(MainActivity.this, DiscoverActivity.class));
                break;
            case R.id.top_set:
                startActivity(new Intent(MainActivity.this, SetActivity.class));
                break;
        }
    }
    //开机界面
    private void changeView() {
        // Restores the powered-on colours and icons, hides the spinner and status text, and shows
        // the speed readout in red. The battery icon is left alone; the next 0xF1 frame sets it.
        Log.w("kaiguanji--","changeView");
        failer_dst.setTextColor(Color.WHITE);
        failer_dst_km.setTextColor(Color.WHITE);
        failer_km1.setTextColor(Color.WHITE);
        failer_km2.setTextColor(Color.WHITE);
        failer_odo.setTextColor(Color.WHITE);
        failer_odo_km.setTextColor(Color.WHITE);
        failer_text_mode.setTextColor(Color.WHITE);
        failer_text_track.setTextColor(getResources().getColor(R.color.text_white));
        failer_switch.setBackgroundResource(R.mipmap.failure_switch_on);
        failer_mode.setBackgroundResource(R.mipmap.failure_mode_on);
        failer_track.setBackgroundResource(R.mipmap.failure_track_on);
        main_light.setBackgroundResource(R.mipmap.light_on);
        failure_bg.setBackgroundResource(R.mipmap.failure_triangle_on);
        failure_yuan.clearAnimation();
        failure_yuan.setVisibility(View.GONE);
        failer_text.setVisibility(View.GONE);
        failer_speed_type.setVisibility(View.VISIBLE);
        failer_speed_type.setTextColor(Color.RED);
        failer_speed.setVisibility(View.VISIBLE);
        failer_speed.setTextColor(Color.RED);
        failure_failure.setVisibility(View.GONE);
    }

    /**
     * 关机
     */
    private void OffchangeView() {
        // Greys out the labels, replaces the three readouts with "--" and swaps the icons to their
        // off versions. It does not change the visibility of the speed views or the switch icon.
        Log.w("kaiguanji--","OffchangeView");
        failer_dst.setTextColor(getResources().getColor(R.color.failure));
        failer_dst_km.setTextColor(getResources().getColor(R.color.failure));
        failer_dst_km.setText("--");
        failer_km1.setTextColor(getResources().getColor(R.color.failure));
        failer_km2.setTextColor(getResources().getColor(R.color.failure));
        failer_odo.setTextColor(getResources().getColor(R.color.failure));
        failer_odo_km.setTextColor(getResources().getColor(R.color.failure));
        failer_odo_km.setText("--");
        failer_text_mode.setTextColor(getResources().getColor(R.color.failure));
        failer_text_track.setTextColor(getResources().getColor(R.color.failure));
        failer_speed_type.setTextColor(getResources().getColor(R.color.failure));
        failer_speed.setTextColor(getResources().getColor(R.color.failure));
        failer_speed.setText("--");
        failer_mode.setBackgroundResource(R.mipmap.failure_mode_off);
        failer_track.setBackgroundResource(R.mipmap.failure_track_off);
        failure_electricity.setImageResource(R.mipmap.failure_electricity_off);
        failure_bg.setBackgroundResource(R.mipmap.failure_triangle_off);
        main_light.setBackgroundResource(R.mipmap.light_off);
    }

    @SuppressLint("NewApi")
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @SuppressLint({"DefaultLocale", "SetTextI18n"})
        @Override
        public void onReceive(Context context, Intent intent) {
            // Registered from the activity without a handler, so this runs on the main thread and
            // can update views directly.
            final String action = intent.getAction();
            //获取蓝牙连接状态
            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                final int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
                //连接状态
                switch (bondState) {
                    //连接中
                    case BluetoothDevice.BOND_BONDING:
                        break;
                    //连接上
                    case BluetoothDevice.BOND_BONDED:
                        // Bond changes only update the flag and do not redraw; the GATT branches
                        // below redraw.
                        isConnect = true;
                        break;
                    //断开连接
                    case BluetoothDevice.BOND_NONE:
                        isConnect = false;
                        break;
                }
            }
            //连接GATT服务
            else if (LFBluetootService.ACTION_GATT_CONNECTED.equals(action)) {
                changeView();
                isConnect = true;
            }
            //断开连接GATT服务
            else if (LFBluetootService.ACTION_GATT_DISCONNECTED.equals(action)) {
                OffchangeView();
                isConnect = false;
                animGon=false;

            }
            //发现GATT服务
            else if (LFBluetootService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {

            }
            //返回包数据
            else if (LFBluetootService.ACTION_DATA_AVAILABLE.equals(action)) {
                final byte[] notifyBytes = intent.getByteArrayExtra(LFBluetootService.EXTRA_DATA);
                // Any data broadcast counts as a live connection, whatever its length or content.
                isConnect = true;
                String value_ok = new String(notifyBytes);
                checkCarStyle(value_ok);
                // Redraws only on the first frame after creation or after a disconnect, so later
                // frames do not reset the layout.
                if(!animGon){
                    animGon = true;
                    Message msg = new Message();
                    msg.what = 0;
                    handler.sendMessage(msg);
                }



                // Only six-byte frames that start with 0xAA and end with 0xBB are parsed. Byte 1
                // is the command, bytes 2 and 3 carry the payload, and byte 4 is not checked here.
                if (notifyBytes.length == 6) {
                    if ((notifyBytes[0] & 0xff) == 0xaa && (notifyBytes[5] & 0xff) == 0xbb) {
                        int value1 = notifyBytes[1] & 0xFF;
                        int value2L = notifyBytes[2] & 0xFF;
                        int value3L = notifyBytes[3] & 0xFF;
                        // Byte 3 as two lowercase hex digits. The padding guarantees that
                        // substring(1, 2) below has a character, e.g. 0x5 becomes "05".
                        String value_s2 = Integer.toHexString(value3L);
                        if (value_s2.length() < 2) {
                            value_s2 = "0" + value_s2;
                        }
                        // Big-endian 16-bit value of bytes 2 and 3, used for mileage. For example,
                        // 0x01 and 0x2C give 300, which is shown as "30.0" after dividing by ten.
                        int value3 = (notifyBytes[2] & 0xFF) << 8 | (notifyBytes[3] & 0xFF);
                        failure_failure.setVisibility(View.GONE);

                        switch (value1) {
                        //里程
                        case 0xf2:
                            // While the device is off, mileage frames are dropped so the "--"
                            // placeholder stays.
                            if (isStart){
                                failer_odo_km.setText(String.format("%.1f", value3 / 10f));
                            }
                            break;
                        //骑行
                        case 0xf3:
                            if (isStart){
                                failer_dst_km.setText(String.format("%.1f", value3 / 10f));
                            }
                            break;
                        case 0xf7:
                            // The low hex digit of byte 3 decides the state. "2" means off and any
                            // other digit means on: 0x12 gives "12", then "2", so the screen goes
                            // off; 0x11 turns it on.
                            String valueL = value_s2.substring(1, 2);
                            Log.d("kaiguanji--valueL==", valueL+"---"+value_s2);
                            //关机
                            if (valueL.equals("2")){
                                isStart = false;
                                OffchangeView();
                            }else {
                                changeView();
                                isStart = true;
                            }
                            break;
                        //电量和速度
                        case 0xf1:
                            if (isStart){
                                // Byte 2 is clamped to 100, then mapped in steps of ten: 100 shows
                                // on10, 85 shows on8, and 9 shows the empty icon.
                                if (value2L > 100) {
                                    value2L =100;
                                }
                                if (value2L == 100) {
                                    failure_electricity.setImageResource(R.mipmap.failure_electricity_on10);
                                } else if (value2L >= 90) {
                                    failure_electricity.setImageResource(R.mipmap.failure_electricity_on9);
                                } else if (value2L >= 80) {
                                    failure_electricity.setImageResource(R.mipmap.failure_electricity_on8);
                                } else if (value2L >= 70) {
                                    failure_electricity.setImageResource(R.mipmap.failure_electricity_on7);
                                } else if (value2L >= 60) {
                                    failure_electricity.setImageResource(R.mipmap.failure_electricity_on6);
                                } else if (value2L >= 50) {
                                    failure_electricity.setImageResource(R.mipmap.failure_electricity_on5);
                                } else if (value2L >= 40) {
                                    failure_electricity.setImageResource(R.mipmap.failure_electricity_on4);
                                } else if (value2L >= 30) {
                                    failure_electricity.setImageResource(R.mipmap.failure_electricity_on3);
                                } else if (value2L >= 20) {
                                    failure_electricity.setImageResource(R.mipmap.failure_electricity_on2);
                                } else if (value2L >= 10) {
                                    failure_electricity.setImageResource(R.mipmap.failure_electricity_on1);
                                } else {
                                    failure_electricity.setImageResource(R.mipmap.failure_electricity_on);
                                }


                                // Speed uses only byte 3, clamped at 200 and divided by ten: 123
                                // shows "12.3", and the highest value is "20.0". Zero is shown as
                                // "0" instead of "0.0".
                                if (value3L > 200) {
                                    value3L = 200;
                                }
                                if (value3L==0){
                                    failer_speed.setText(value3L+"");
                                }else {
                                    failer_speed.setText((value3L/10f)+"");
                                }
                            }
                            break;

                        }
                    }
                }


            }
        }
    };

    private void checkCarStyle(String value_ok) {
        // Reads the string's UTF-8 bytes as GBK and only logs the result. Nothing on screen
        // depends on it.
        try {
            value_ok = new String(value_ok.getBytes("utf-8"),"gbk");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        Log.w("mainValue_ok==",value_ok);
    }
}
