/*
 * Lets the user pick one of three riding levels and keeps the level picture in step with the
 * device. A tap draws the picture at once and sends a fixed sequence of three hex frames, one
 * every 80 ms, through the LFBluetootService singleton. While that sequence is in flight, isClick
 * blocks more taps and stops incoming 0xF6 status frames from redrawing. Otherwise the receiver
 * maps a nibble of each 0xF6 frame to a level code and hands it to handler to draw the picture.
 */
package com.ixdelor.skywalker.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.ixdelor.skywalker.R;
import com.ixdelor.skywalker.bluetooth.LFBluetootService;
import com.ixdelor.skywalker.utils.DensityUtils;
import com.ixdelor.skywalker.utils.MyApplication;

public class ModelActivity extends Activity implements View.OnClickListener {
    /**
     * Level codes used as handler messages. Their values match the indexes that the click cases
     * use in the three frame tables.
     */
    private static final int MODEL_L = 0;
    private static final int MODEL_M = 1;
    private static final int MODEL_H = 2;
    @ViewInject(R.id.model_bg)
    ImageView model_bg;
    /**
     * True from a level tap until the last delayed frame is sent, which is 160 ms later.
     */
    private boolean isClick;
    /**
     * Created in onCreate on the main thread, so the delayed sends and the isClick reset run on
     * the same thread as clicks and the receiver.
     */
    private Handler mTimerHandler;
    /**
     * Frame tables indexed by level: 0 for model_beginner, 1 for model_nor and 2 for model_adv.
     * Each string is AA, command, value, check byte and BB as hex text for sendHexString. The
     * maxnum and orientation tables hold the same frames at indexes 1 and 2, so normal and
     * advanced differ only in their roll frame.
     */
    String[] progress_maxnum={
            "AA" + "6F" + "08" + "09" + "BB",
            "AA" + "6F" + "0F" + "06" + "BB",
            "AA" + "6F" + "0F" + "06" + "BB"};
    String[] progress_roll={
            "AA" + "5F" + "01" + "09" + "BB",
            "AA" + "5F" + "03" + "08" + "BB",
            "AA" + "5F" + "04" + "09" + "BB"};
    String[] progress_oriatation={
            "AA" + "7F" + "05" + "07" + "BB",
            "AA" + "7F" + "0A" + "07" + "BB",
            "AA" + "7F" + "0A" + "07" + "BB"};

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case MODEL_L:
                    model_bg.setImageResource(R.mipmap.model_beginner);
                    break;
                case MODEL_M:
                    model_bg.setImageResource(R.mipmap.model_normal);
                    break;
                case MODEL_H:
                    model_bg.setImageResource(R.mipmap.model_advanverd);
                    break;
            }
        }
    };

    @SuppressLint("NewApi")
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @SuppressLint({"DefaultLocale", "SetTextI18n"})
        @Override
        public void onReceive(Context context, Intent intent) {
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
                        break;
                    //断开连接
                    case BluetoothDevice.BOND_NONE:
                        break;
                }
            }
            //连接GATT服务
            else if (LFBluetootService.ACTION_GATT_CONNECTED.equals(action)) {

            }
            //断开连接GATT服务
            else if (LFBluetootService.ACTION_GATT_DISCONNECTED.equals(action)) {
            }
            //发现GATT服务
            else if (LFBluetootService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
            }
            //返回包数据
            else if (LFBluetootService.ACTION_DATA_AVAILABLE.equals(action)) {
                final byte[] notifyBytes = intent.getByteArrayExtra(LFBluetootService.EXTRA_DATA);
                // Uses the same framing rule as the main screen: six bytes, 0xAA first and 0xBB
                // last, with byte 1 as the command.
                if (notifyBytes.length == 6) {
                    if ((notifyBytes[0] & 0xff) == 0xaa && (notifyBytes[5] & 0xff) == 0xbb) {
                        int value1 = notifyBytes[1] & 0xFF;
                        int value2L = notifyBytes[2] & 0xFF;
                        int value3L = notifyBytes[3] & 0xFF;
                        // Bytes 2 and 3 become two-digit hex strings, so each one splits into a
                        // high and a low nibble below.
                        String value_s1 = Integer.toHexString(value2L);
                        if (value_s1.length() < 2) {
                            value_s1 = "0" + value_s1;
                        }
                        String value_s2 = Integer.toHexString(value3L);
                        if (value_s2.length() < 2) {
                            value_s2 = "0" + value_s2;
                        }
                        switch (value1) {
                            case 0xf6:
                                String value_a = value_s1.substring(0, 1);
                                String value_b = value_s1.substring(1, 2);
                                String value_c = value_s2.substring(0, 1);
                                String value_d = value_s2.substring(1, 2);
                                // All four nibbles are logged, but only value2_2, the low nibble
                                // of byte 2, chooses the level.
                                int value2 = Integer.parseInt(value_a, 16);
                                int value2_2 = Integer.parseInt(value_b, 16);
                                int value3 = Integer.parseInt(value_c, 16);
                                int value3_3 = Integer.parseInt(value_d, 16);
                                Log.w("mode--",value3_3+"--"+value2_2+"--"+value3+"--"+value2);
                                // Skipped while a tap's sequence is still being sent, so a status
                                // frame sent before the change cannot put back the old picture.
                                if (!isClick){
                                    // Low nibble 0–1 means beginner, 2–3 normal and 4 or more
                                    // advanced. For example, byte 2 = 0x23 gives "23", then "3",
                                    // so the normal picture is drawn.
                                    if (value2_2<2){
                                        handler.sendEmptyMessage(MODEL_L);
                                    }else if (value2_2<4){
                                        handler.sendEmptyMessage(MODEL_M);
                                    }else{
                                        handler.sendEmptyMessage(MODEL_H);
                                    }
                                }
                                break;
                        }
                    }
                }
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.addActivity(this);
        DensityUtils.setWindowStatusBarColor(ModelActivity.this, R.color.colorBlack);
        setContentView(R.layout.activity_mode);
        ViewUtils.inject(this);
        mTimerHandler = new Handler();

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
        // The receiver works only while registered; onDestroy unregisters it.
        registerReceiver(mReceiver, intentFilter);
    }

    @Override
    @OnClick({R.id.model_bg, R.id.model_adv, R.id.model_beginner, R.id.model_nor, R.id.model_ok,R.id.top_set,R.id.top_back})
    public void onClick(View view) {
        switch (view.getId()) {
            //初学模式
            case R.id.model_beginner:
                // Sends the beginner frames in table order: roll now, maxnum after 80 ms,
                // orientation after 160 ms. The other two levels follow the same pattern with
                // their own index.
                if (!isClick){
                    isClick = true;
                    model_bg.setImageResource(R.mipmap.model_beginner);
                    LFBluetootService.getInstent().sendHexString(progress_roll[0]);
                    mTimerHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            LFBluetootService.getInstent().sendHexString(progress_maxnum[0]);
                        }
                    },80);

                    mTimerHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            LFBluetootService.getInstent().sendHexString(progress_oriatation[0]);
                            // Clearing the flag in the last runnable keeps taps locked out until
                            // all three frames have gone.
                            isClick = false;
                        }
                    },160);
                }

                break;
            //进阶模式
            case R.id.model_adv:
                if (!isClick) {
                    isClick = true;
                    model_bg.setImageResource(R.mipmap.model_advanverd);
                    // Advanced uses index 2 of each table.
                    LFBluetootService.getInstent().sendHexString(progress_roll[2]);
                    mTimerHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            LFBluetootService.getInstent().sendHexString(progress_maxnum[2]);
                        }
                    }, 80);

                    mTimerHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            LFBluetootService.getInstent().sendHexString(progress_oriatation[2]);
                            isClick = false;
                        }
                    }, 160);
                }
                break;
            //普通模式
            case R.id.model_nor:
                if (!isClick) {
                    isClick = true;
                    model_bg.setImageResource(R.mipmap.model_normal);
                    LFBluetootService.getInstent().sendHexString(progress_roll[1]);
                    mTimerHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            LFBluetootService.getInstent().sendHexString(progress_maxnum[1]);
                        }
                    }, 80);
                    mTimerHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            LFBluetootService.getInstent().sendHexString(progress_oriatation[1]);
                            isClick = false;
                        }
                    }, 160);
                }
                break;
            // Both this and the back button close the screen without sending any frames.
            case R.id.model_ok:
                finish();
                break;
            case R.id.top_back:
                finish();
                break;
            case R.id.top_set:
                startActivity(new Intent(ModelActivity.this,SetActivity.class));
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mReceiver);
    }
}
