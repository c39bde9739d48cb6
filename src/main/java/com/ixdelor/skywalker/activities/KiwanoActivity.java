/*
 * Main screen that prepares Bluetooth and links to device discovery and a web page. onCreate asks
 * for location and Bluetooth permissions, prompts to enable GPS, gets the adapter and saved
 * last-device values, and registers a receiver for bond-state and LFBluetootService broadcasts.
 * onResume binds the service when no reference is held, and onDestroy unregisters and unbinds.
 * Most broadcasts are only logged; ACTION_BLE_CODE_OK triggers a "GETDEVID" command 200 ms later.
 * Two back presses within two seconds exit the application.
 */
package com.ixdelor.skywalker.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.ixdelor.skywalker.R;
import com.ixdelor.skywalker.bluetooth.BytesUtils;
import com.ixdelor.skywalker.bluetooth.DiscoverActivity;
import com.ixdelor.skywalker.bluetooth.LFBluetootService;
import com.ixdelor.skywalker.utils.DensityUtils;
import com.ixdelor.skywalker.utils.MyApplication;

public class KiwanoActivity extends Activity implements View.OnClickListener {
    private static final String TAG = "KiwanoActivity";
    // Intent request codes
    private static final int REQUEST_ENABLE_BT = 2;
    /**
     * Set in initBleServices; stays null on devices without Bluetooth, which finish the activity
     * there.
     */
    private BluetoothAdapter mBluetoothAdapter = null;
    private String mConnectedDeviceName = null;
    @ViewInject(R.id.kxo_logo)
    ImageView kxo_logo;
    @ViewInject(R.id.kxo_comsoon)
    LinearLayout kxo_comsoon;

    /**
     * Time of the last back press that showed the exit toast; it starts at 0, so the first press
     * always shows the toast.
     */
    private long exitTime;
    private static int MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION = 123;

    /**
     * Keys into the default SharedPreferences, read in initBleServices to restore the last
     * device's name and address.
     */
    String LastDeviceNameKey = "LastDeviceName";
    String LastAddrKey = "LastDeviceAddress";
    String LastAddress = null;

    private LFBluetootService bleService = null;

    /**
     * Stores the bound service instance; if its initialize call fails, the screen is closed.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            bleService = ((LFBluetootService.LocalBinder) service).getService();
            if (!bleService.initialize()) {
                Log.e(TAG, "Unable to initialize Bluetooth");
                finish();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clearing the reference lets the next onResume bind again.
            bleService = null;
        }
    };

    private Handler mHandler;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.addActivity(this);
        DensityUtils.setWindowStatusBarColor(this, R.color.colorBlack);
        setContentView(R.layout.kxo);
        ViewUtils.inject(this);
        // Created on the main thread before the receiver is registered, because the receiver posts
        // the delayed GETDEVID send to it.
        mHandler = new Handler();
        requestPermissions();
        initGPS();
        initBleServices();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        intentFilter.addAction(LFBluetootService.ACTION_GATT_CONNECTED);
        intentFilter.addAction(LFBluetootService.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(LFBluetootService.ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(LFBluetootService.ACTION_DATA_AVAILABLE);
        intentFilter.addAction(LFBluetootService.ACTION_BLE_CODE_OK);
        // Registration happens even when initBleServices has called finish(), which keeps the
        // unregister in onDestroy balanced.
        registerReceiver(mReceiver, intentFilter);
    }

    @OnClick({R.id.kxo_logo, R.id.kxo_comsoon})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.kxo_logo:
                startActivity(new Intent(KiwanoActivity.this, DiscoverActivity.class));
                break;
            case R.id.kxo_comsoon:
                startActivity(new Intent(KiwanoActivity.this, ComingSoonActivity.class));
                break;
            default:
                break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // On API 23 and above, coarse location is requested again on each start while it is not
        // granted, using request code 18.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(KiwanoActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED){
                ActivityCompat.requestPermissions(KiwanoActivity.this,new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},18);
            }
        }
        // The adapter is non-null here, because finish() called during onCreate skips onStart and
        // goes straight to onDestroy.
        if (!mBluetoothAdapter.isEnabled()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // BIND_AUTO_CREATE starts the service if it is not running; the null check avoids binding
        // twice on repeated resumes.
        if (bleService == null) {
            Intent gattServiceIntent = new Intent(KiwanoActivity.this, LFBluetootService.class);
            bindService(gattServiceIntent, serviceConnection, BIND_AUTO_CREATE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mReceiver);
        // Unbinds only when a service reference was received; after onServiceDisconnected set it
        // to null, no unbind happens.
        if (bleService != null) {
            unbindService(serviceConnection);
        }
    }

    private void initGPS() {
        LocationManager alm = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is checked, so a device with only network location enabled still
        // gets the prompt.
        boolean enable = alm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (enable == false) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.open_gps);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    // 转到手机设置界面，用户设置GPS
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivityForResult(intent, 0); // 设置完成后返回到原来的界面
                }
            });
            builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.show();
        }
    }

    private void initBleServices() {
        // Get local Bluetooth adapter
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // If the adapter is null, then Bluetooth is not supported
        if (mBluetoothAdapter == null) {
            Toast.makeText(this, getText(R.string.no_bt_device).toString(), Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // Both values default to an empty string when nothing has been saved.
        LastAddress = settings.getString(LastAddrKey, "");
        mConnectedDeviceName = settings.getString(LastDeviceNameKey, "");
    }


    private void requestPermissions() {
        int hasPermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // Only coarse location is checked; if it is already granted, the Bluetooth permissions are
        // not requested here either.
        if (hasPermission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH, Manifest.permission.ACCESS_COARSE_LOCATION},
                    MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION);
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.BLUETOOTH)) {
            }

        }
    }


    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @SuppressLint("NewApi")
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                // The -1 default matches no case, so an intent without the extra is ignored.
                final int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);

                switch (state) {
                    case BluetoothDevice.BOND_BONDED:
                        Log.e(TAG, "BluetoothDevice bonded");
                        break;
                    case BluetoothDevice.BOND_BONDING:
                        Log.e(TAG, "BluetoothDevice bonding");
                        break;
                    case BluetoothDevice.BOND_NONE:
                        Log.e(TAG, "BluetoothDevice not bonded");
                        break;
                }
            }
            // This is a separate if chain, so a bond-state broadcast is also compared against the
            // service actions below.
            if (LFBluetootService.ACTION_BLE_CODE_OK.equals(action)) {
                // The 200 ms delay runs on the main handler, and the command goes through the
                // service singleton rather than the bound bleService field.
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        LFBluetootService.getInstent().sendString("GETDEVID");
                    }
                }, 200);
            } else if (LFBluetootService.ACTION_GATT_CONNECTED.equals(action)) {
                Log.d(TAG, LFBluetootService.ACTION_GATT_CONNECTED);
            } else if (LFBluetootService.ACTION_GATT_DISCONNECTED.equals(action)) {
                Log.d(TAG, LFBluetootService.ACTION_GATT_DISCONNECTED);
            } else if (LFBluetootService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                Log.d(TAG, LFBluetootService.ACTION_GATT_SERVICES_DISCOVERED);
            } else if (LFBluetootService.ACTION_DATA_AVAILABLE.equals(action)) {
                // The raw characteristic bytes are converted by BytesUtils and only logged at warn
                // level.
                byte[] value = intent.getByteArrayExtra(LFBluetootService.EXTRA_DATA);
                String mainValue_rawValue = BytesUtils.BytesToString(value);
                Log.w("mainValue_rawValue=", mainValue_rawValue);

            }
        }
    };

    @Override
    public void onBackPressed() {
        // Presses at 10000 ms and 11500 ms exit because they are 1500 ms apart; a press at 13000
        // after one at 10000 only shows the toast again and resets exitTime.
        if (System.currentTimeMillis() - exitTime > 2000) {
            Toast.makeText(this, R.string.toast_exit, Toast.LENGTH_LONG).show();
            exitTime = System.currentTimeMillis();
        } else {
            MyApplication.exit();
        }
    }

}
