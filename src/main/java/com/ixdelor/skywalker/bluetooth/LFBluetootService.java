/*
 * Runs an Android service that scans for Bluetooth LE devices advertising one of two service
 * UUIDs, connects to one that has a stored password, finds its write and notify characteristics,
 * and exchanges text such as CODE=<password> and CODE_OK over them. Two long-running threads reach
 * the service through the static instance set by initialize: Scanner polls the adapter every 100
 * ms and starts or stops the LE scan from the scanTime counter, and CheckDevice compares the
 * GATT-connected devices with the service's view every 3 seconds. Scan results flow through
 * mLeScanCallback into connect. The executor callbacks then drive service discovery, notification
 * setup, authentication and the password exchange, and report each step to the app as broadcasts
 * limited to its own package. Passwords live in MyApplication.preferences keyed by device address.
 * initialize must run before startScan or connect, since it creates the adapter, the address lists
 * and the device list they use.
 */
package com.ixdelor.skywalker.bluetooth;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.ixdelor.skywalker.R;
import com.ixdelor.skywalker.utils.Constants;
import com.ixdelor.skywalker.utils.MyApplication;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

//主要用来管理蓝牙的功能，扫描，连接，蓝牙数据传输有关信息的发送
public class LFBluetootService extends Service {
    private static final String TAG = LFBluetootService.class.getSimpleName() + "LFTest";

    // UUID
    public static final UUID CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");//蓝牙对应的特征值
    /**
     * deviceService, writeUUID and readUUID form one device family and the Mobot trio below forms
     * another; onServicesDiscovered accepts characteristics from either, and onLeScan keeps only
     * advertisements carrying one of the two service UUIDs.
     */
    public static final UUID deviceService = UUID.fromString("500fe260-d91f-11e5-9c95-0002a5d5c51b");
    public static final UUID writeUUID = UUID.fromString("500fe261-d91f-11e5-9c95-0002a5d5c51b");
    public static final UUID readUUID = UUID.fromString("500fe264-d91f-11e5-9c95-0002a5d5c51b");

    public static final UUID deviceServiceMobot = UUID.fromString("b44c6f00-09b1-11e9-bac1-0002a5d5c51b");//蓝牙对应的Muobot蓝牙的serviceUUID
    public static final UUID writeUUIDMobot = UUID.fromString("b44c6f01-09b1-11e9-bac1-0002a5d5c51b");//蓝牙对应的Muobot蓝牙的writeUUID
    public static final UUID readUUIDMobot = UUID.fromString("b44c6f04-09b1-11e9-bac1-0002a5d5c51b");//蓝牙对应的Muobot蓝牙的readUUID

    // Actions
    private static final String INTENT_PREFIX = Constants.PREFERENCES_PREFERENCE_NAME;
    /**
     * Every action and extra name starts with the preferences name from Constants, so receivers
     * have to match these exact constants.
     */
    public static final String ACTION_START_SCAN = INTENT_PREFIX + ".ACTION_START_SCAN";
    public static final String ACTION_GATT_CONNECTED = INTENT_PREFIX + ".ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = INTENT_PREFIX + ".ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = INTENT_PREFIX + ".ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_BLE_REQUEST_PASSWORD = INTENT_PREFIX + ".ACTION_BLE_REQUEST_PASSWORD";
    public static final String ACTION_BLE_REQUEST_PASSWORD_AGAIN = INTENT_PREFIX + ".ACTION_BLE_REQUEST_PASSWORD_AGAIN";
    public static final String ACTION_DATA_AVAILABLE = INTENT_PREFIX + ".ACTION_DATA_AVAILABLE";
    public static final String ACTION_BLE_CODE_OK = INTENT_PREFIX + ".ACTION_BLE_CODE_OK";
    public static final String EXTRA_SERVICE_UUID = INTENT_PREFIX + ".EXTRA_SERVICE_UUID";
    public static final String EXTRA_CHARACTERISTIC_UUID = INTENT_PREFIX + ".EXTRA_CHARACTERISTIC_UUI";
    public static final String EXTRA_DATA = INTENT_PREFIX + ".EXTRA_DATA";
    public static final String EXTRA_TEXT = INTENT_PREFIX + ".EXTRA_TEXT";
    /**
     * Device list for the UI: recreated by initialize, cleared by startScan and filled from scan
     * results; its currentDeviceAddress marks the device the service treats as current.
     */
    private BleDevicesAdapter bleDevicesAdapter;
    // Connection status
    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;
    // Service parameters
    public BluetoothManager bluetoothManager;
    public BluetoothAdapter bleAdapter;
    private Scanner scanner;
    private CheckDevice checkDevice;
    /**
     * Set by initialize; Scanner and CheckDevice are static classes and read all service state
     * through this field.
     */
    private static LFBluetootService mbleService;
    private BluetoothGatt gatt;
    /**
     * Every gatt that reached STATE_CONNECTED is added here so CheckDevice can close those whose
     * device is not aimAddress.
     */
    private List<BluetoothGatt> gattList;
    private BluetoothGatt disconnectGatt;
    private BluetoothDevice currentDevice;//当前连接上的bluetoothDevice
    /**
     * Set on CODE_OK, or by CheckDevice when exactly one device is connected, and cleared when
     * that device disconnects or CheckDevice sees none, so it marks an accepted password rather
     * than a mere link.
     */
    private String connectedAddress;
    private ArrayList<String> addAddress;//将所有LF的地址添加到这个list中
    /**
     * Addresses ever passed to connect, each once; CheckDevice only runs its checks once this list
     * exists.
     */
    private ArrayList<String> oldAddress;
    private BluetoothGattCharacteristic writeCharacteristic = null;//结果发送信息的读写的UUID
    private BluetoothGattCharacteristic readCharacteristic = null;
    /**
     * Moves from 0 to 1 when connect or onLeScan starts a connection, to 2 in
     * onConnectionStateChange, and back to 0 on disconnect or when the silence check in onLeScan
     * fires.
     */
    public int connectionState = STATE_DISCONNECTED;
    /**
     * Consecutive CODE_NG replies; the third drops the stored password and disconnects.
     */
    private int faultPasswordOfTimes = 0;
    /**
     * Set on service discovery so only the first CODE_OK after it saves the password for the
     * device.
     */
    private boolean isFirstReceiveCODE_OK = false;
    /**
     * True after CODE_OK; the scan callback treats silence as a lost link only while this is set.
     */
    private boolean isCodeOk;
    private String aimAddress;//指定需要连接的address,如果不指定，自定匹配连接
    /**
     * Password sent as CODE=<password>; loaded from preferences on discovery and saved per address
     * on the first CODE_OK.
     */
    public String password;
    private boolean isScanning = false;//是否在扫描
    /**
     * 0.5 × 60 × 60 = 1800 Scanner ticks; with a 100 ms sleep per tick that is at least 180
     * seconds of scanning after scanTime is reset.
     */
    private static final int STOPTIME = (int) (0.5 * 60 * 60);//停止扫描的时间
    /**
     * Raised by Scanner on every tick and capped at STOPTIME; startScan and Bluetooth turning on
     * reset it to 0, while stopScan jumps it to STOPTIME.
     */
    private int scanTime = 0;
    /**
     * dataTime holds the time of the last notification and isData says one arrived; together they
     * feed the 3 second silence check in onLeScan.
     */
    private long dataTime;
    private boolean isData = false;

    /**
     * Returns the instance stored by initialize, or null before its first successful call.
     */
    public static LFBluetootService getInstent() {
        return mbleService;
    }

    public BleDevicesAdapter getBleDevicesAdapter() {
        return bleDevicesAdapter;
    }

    /**
     * Rebuilds the device list, then restarts the scan window. GATT-connected devices are re-added
     * only if an earlier scan saw them, and aimAddress becomes current if it is connected; for
     * example, with A and B connected and aimAddress B, B becomes current. Resetting scanTime lets
     * Scanner keep scanning for another STOPTIME ticks.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void startScan() {
        Log.d(TAG, "startScan------------");
        bleDevicesAdapter.clear();//将BleDevicesAdapter中的ArrayList<BluetoothDevice>数组清空
        List<BluetoothDevice> devices = bluetoothManager.getConnectedDevices(BluetoothProfile.GATT);//获取GATT的ConnectedDevice

        for (BluetoothDevice device : devices) {
            if (addAddress.contains(device.getAddress())) {
                bleDevicesAdapter.addDevice(device, 0, null);
            }
            if (device.getAddress().equals(aimAddress)) {
                bleDevicesAdapter.currentDeviceAddress = aimAddress;
            }
        }
        // Falls back to the first connected device only when currentDeviceAddress is still null
        // here; with aimAddress null and A, B connected, A becomes current.
        if (devices.size() != 0 && bleDevicesAdapter.currentDeviceAddress == null) {
            bleDevicesAdapter.currentDeviceAddress = devices.get(0).getAddress();
            bleDevicesAdapter.notifyDataSetChanged();
        }
        broadcastUpdate(ACTION_START_SCAN);//扫描的广播
        scanTime = 0;

        //***************************************搜索蓝牙*******************************
        if (bleAdapter.startLeScan(mLeScanCallback)) {
            // A failed start leaves isScanning false, so the Scanner loop tries again once
            // scanTime passes 2.
            mbleService.isScanning = true;
            Log.e(TAG, "startScan successfully");
        } else {
            Log.e(TAG, "startScan failed");
        }
        // Starts the Scanner thread only on the first call; its isStart flag turns later calls
        // into no-ops.
        scanner.startScanning();
    }

    /**
     * Does not stop the scan itself: setting scanTime to STOPTIME makes the Scanner loop call
     * stopLeScan on its next tick while isScanning is true.
     */
    public void stopScan() {
        Log.d(TAG, "stopScan");
        scanTime = STOPTIME;
    }

    public boolean isScanning() {
        return isScanning;
    }

    public String getConnectedAddress() {
        return connectedAddress;
    }

    public BluetoothDevice getCurrentDevice() {
        return currentDevice;
    }

    /**
     * setPackage limits delivery to receivers in this app.
     */
    private void broadcastUpdate(final String action) {
        final Intent intent = new Intent(action);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /**
     * Carries the service UUID, the characteristic UUID and the raw value bytes so a receiver can
     * tell which characteristic changed.
     */
    @SuppressLint("NewApi")
    private void broadcastUpdate(final String action, final BluetoothGattCharacteristic characteristic) {
        //封装一个广播，向接受广播后的Activity，传递这个characteristic的serviceUUID，characteristicUUID,以及他的值
        final Intent intent = new Intent(action);
        intent.setPackage(getPackageName());
        intent.putExtra(EXTRA_SERVICE_UUID, characteristic.getService().getUuid().toString());
        intent.putExtra(EXTRA_CHARACTERISTIC_UUID, characteristic.getUuid().toString());
        final byte[] data = characteristic.getValue();
        intent.putExtra(EXTRA_DATA, data);
        Log.d(TAG, "action:===== " + action);
        sendBroadcast(intent);
    }

    /**
     * Set during discovery from which write characteristic was found, then passed to startAuth.
     */
    private boolean isMobot;
    /**
     * These callbacks update the shared fields of the service and turn each GATT event into a
     * broadcast; connect hands this object to connectGatt.
     */
    private final BluetoothGattExecutor executor = new BluetoothGattExecutor() {
        //连接GATT服务的回调，返回一个连接状态  参数：代表连接到的那个GATT服务
        @SuppressLint("NewApi")
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            final BluetoothDevice device = gatt.getDevice();//BluetoothDevice是一个蓝牙对象，里面带有address和name等
            Log.w("sendDConnectionState==", "--newState--" + newState + "--device--" + device);
            // On connect this gatt becomes the active one and its device the current one, then
            // service discovery is started from a separate thread.
            if (newState == BluetoothGatt.STATE_CONNECTED) {//如果状态为连接上，那么接着，要去获取GATT服务中的数据，所有的服务
                connectionState = STATE_CONNECTED;//标识连线状态为连接上
                currentDevice = device;//将连接上的BluetoothDevice对象赋值为currentDevice
                bleDevicesAdapter.currentDeviceAddress = currentDevice.getAddress();//返回BluetoothDevice的地址
                LFBluetootService.this.gatt = gatt;
                broadcastUpdate(ACTION_GATT_CONNECTED);
                Log.e(TAG, "Connected to GATT server.");

                // The thread sleeps 600 ms before discoverServices; an interrupt during the sleep
                // skips discovery for this connection.
                new Thread(new ThreadGroup("delay1"), new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(600);
                            gatt.discoverServices();//找到这个GATT SERVICE的服务，可以获取到蓝牙信息
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        Thread.currentThread().interrupt();
                    }
                }).start();

                broadcastUpdate(ACTION_GATT_CONNECTED);
                // Recorded so CheckDevice can later close connections to devices other than
                // aimAddress.
                gattList.add(gatt);
            } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                // connectionState returns to 0 on every disconnect so onLeScan may start a new
                // connection; connectedAddress and currentDevice are cleared only when the
                // authenticated device is the one that left.
                connectionState = STATE_DISCONNECTED;
                if (device.getAddress().equals(connectedAddress)) {
                    connectedAddress = null;
                    currentDevice = null;
                }
                gatt.close();
                broadcastUpdate(ACTION_GATT_DISCONNECTED);
                Log.i(TAG, "Disconnected from GATT server." + gatt.getDevice().getAddress());
            } else if (newState == 133) {
                Log.i(TAG, "Disconnected from GATT server." + gatt.getDevice().getAddress());
                gatt.close();
                if (device.getAddress().equals(aimAddress)) {
                    connect(device.getAddress());
                }
            }
        }

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Both characteristics are cleared first so a device lacking one leaves it null
                // and the setup below is skipped.
                writeCharacteristic = null;
                readCharacteristic = null;
                Log.w(TAG, "Discovered Services: " + gatt.getServices());//获取到Gatt服务下的所有
                List<BluetoothGattService> gattServices = gatt.getServices();
                for (BluetoothGattService gattService : gattServices) {//开始循环获取BluetoothGattService
                    UUID serviceUUID = gattService.getUuid();//获取每一个BlueToothGattServic的UUID
                    Log.w(TAG, "Discovered Service:" + serviceUUID.toString());//serviceUUID

                    //bluetoothGattService中，有一个BluetoothGattCharacteristic,BluetoothGattCharacteristic包含一个value与一个descriptors
                    List<BluetoothGattCharacteristic> Characteristics = gattService.getCharacteristics();
                    if (Characteristics.isEmpty()) {
                        Log.w(TAG, "getCharacteristics is Empty!");
                    } else {
                        Log.w(TAG, "getCharacteristics isn't Empty!");
                    }
                    for (BluetoothGattCharacteristic Characteristic : Characteristics) {
                        UUID CharacteristicUUID = Characteristic.getUuid();
                        // When several characteristics match, the last one found wins, and isMobot
                        // follows whichever write characteristic was taken last.
                        if (CharacteristicUUID.equals(writeUUID) || CharacteristicUUID.equals(writeUUIDMobot)) {
                            writeCharacteristic = Characteristic;
                            isMobot = CharacteristicUUID.equals(writeUUIDMobot);
                        } else if (CharacteristicUUID.equals(readUUID) || CharacteristicUUID.equals(readUUIDMobot)) {
                            readCharacteristic = Characteristic;
                        }
                    }
                }
                Log.w(TAG, "Discovered Services: " + gattServices.size() + " OK");
                // Setup runs only when both characteristics were found, spread over three threads
                // by sleep length: notifications at 200 ms, authentication at 500 ms and the
                // password at 2500 ms after discovery.
                if (writeCharacteristic != null && readCharacteristic != null) {
                    new Thread(new ThreadGroup("delay1"), new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(200);
                                // Enabling notification locally and writing
                                // ENABLE_NOTIFICATION_VALUE to the CHARACTERISTIC_CONFIG
                                // descriptor are both needed for the device to push
                                // readCharacteristic changes; a missing descriptor only skips the
                                // write.
                                gatt.setCharacteristicNotification(readCharacteristic, true);
                                BluetoothGattDescriptor descriptor = readCharacteristic.getDescriptor(CHARACTERISTIC_CONFIG);
                                if (descriptor != null) {
                                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                    gatt.writeDescriptor(descriptor);
                                }
                                Log.d(TAG, "ReadUUID Characteristic:" + readCharacteristic.getUuid().toString());
                                gatt.setCharacteristicNotification(writeCharacteristic, true);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            Thread.currentThread().interrupt();
                        }
                    }).start();

                    new Thread(new ThreadGroup("delay1"), new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(500);
                                // reset then startAuth(isMobot) begins the authentication whose
                                // replies come back through onCharacteristicChanged.
                                BleMutualAuthentication.getBleAuthentication()
                                        .reset()
                                        .startAuth(isMobot);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            Thread.currentThread().interrupt();
                        }
                    }).start();


                    // The stored password for this address, possibly null, is also copied to the
                    // PREFERENCES_BLUETOOTH_PASSWORD key.
                    password = getPassword(gatt.getDevice().getAddress());
                    isCodeOk = false;
                    MyApplication.preferences.edit().putString(Constants.PREFERENCES_BLUETOOTH_PASSWORD, password).commit();
                    // With a stored password it is sent as CODE=<password> after 2500 ms; without
                    // one the app is asked for it through ACTION_BLE_REQUEST_PASSWORD.
                    if (password != null) {
                        new Thread(new ThreadGroup("delay1"), new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(2500);
                                    sendString("CODE=" + password);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                Thread.currentThread().interrupt();
                            }
                        }).start();
                    } else {
                        broadcastUpdate(ACTION_BLE_REQUEST_PASSWORD);
                    }
                    // Starts a fresh password round: the failure count is 0 and the next CODE_OK
                    // will save the password.
                    faultPasswordOfTimes = 0;
                    isFirstReceiveCODE_OK = true;
                    Log.d(TAG, "WriteUUID Characteristic:" + writeCharacteristic.getUuid().toString());
                }
                broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
            } else {
                Log.w(TAG, "onServicesDiscovered received: " + status);
            }
        }

        @SuppressLint("NewApi")
        @Override
        public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            Log.i("=====", "ACTION_DATA_AVAILABLE====");
            // Only successful reads are broadcast; failed ones are dropped without notice.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
            }
        }

        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);

            // Each notification is decoded as UTF-8 and handed, 300 ms later on its own thread, to
            // the authentication object; the same text then drives the password handling below.
            String finalString = null;
            final byte[] msg = characteristic.getValue();
            try {
                finalString = new String(msg, "UTF-8");
                final String finalString1 = finalString;
                new Thread(new ThreadGroup("delay1"), new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(300);
                            BleMutualAuthentication.getBleAuthentication().recieveResult(finalString1);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        Thread.currentThread().interrupt();
                    }
                }).start();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            final String address = gatt.getDevice().getAddress();
            Log.w(TAG, "onCharacteristicChanged " + address + "---" + finalString + "---");
            // A notification from a device other than the authenticated one makes that device
            // current, both for the service and for the device list.
            if (!address.equals(connectedAddress)) {
                Log.e(TAG, "change current device(" + connectedAddress + ")-->(" + address + ")");
                currentDevice = gatt.getDevice();
            }
            if (!address.equals(bleDevicesAdapter.currentDeviceAddress)) {
                Log.e(TAG, "onCharacteristicChanged Changed bleDevicesAdapter CurrentDevice " + address + "-->" + bleDevicesAdapter.currentDeviceAddress);
                bleDevicesAdapter.currentDeviceAddress = gatt.getDevice().getAddress();
            }
            // CODE_OK clears the failure count, saves the password on the first success after
            // discovery, records this address as authenticated and stores the device name.
            if (finalString.equals("CODE_OK")) {
                if (faultPasswordOfTimes != 0) {
                    faultPasswordOfTimes = 0;
                }
                if (isFirstReceiveCODE_OK) {
                    isFirstReceiveCODE_OK = false;
                    savePassword(address, password);
                }

                connectedAddress = gatt.getDevice().getAddress();
                broadcastUpdate(ACTION_BLE_CODE_OK, characteristic);
                MyApplication.preferences.edit().putString(Constants.PREFERENCES_NAME, gatt.getDevice().getName()).apply();
                isCodeOk = true;
            } else if (finalString.equals("CODE_NG")) {
                // Replies one and two ask for the password again; the third resets the count,
                // forgets the stored password, disconnects and shows the error toast, so three
                // wrong entries in a row end the connection.
                faultPasswordOfTimes++;
                if (faultPasswordOfTimes >= 3) {
                    faultPasswordOfTimes = 0;
                    removePassword(address);
                    disconnect(address);
                    showToast(getResources().getString(R.string.bluetooth_alert_connect_error3_message), true);
                } else {
                    broadcastUpdate(ACTION_BLE_REQUEST_PASSWORD_AGAIN);
                }
            }

            // Every notification, CODE_OK and CODE_NG included, is also broadcast as data, and its
            // time is recorded for the silence check in onLeScan.
            broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
            dataTime = System.currentTimeMillis();
            isData = true;
        }

        @Override
        public void onReadRemoteRssi(final BluetoothGatt gatt, final int rssi, final int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
            // RSSI is sent as decimal text in EXTRA_TEXT under the same ACTION_DATA_AVAILABLE
            // action, without EXTRA_DATA.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                final Intent intent = new Intent(ACTION_DATA_AVAILABLE);
                intent.setPackage(getPackageName());
                intent.putExtra(EXTRA_TEXT, Integer.toString(rssi));
                sendBroadcast(intent);
            }
        }

        // Counts connection parameter updates to pace the priority requests.
        private int requestConnection = 0;

        public void onConnectionUpdated(BluetoothGatt gatt, int interval, int latency, int timeout, int status) {
            super.onConnectionUpdated(gatt, interval, latency, timeout, status);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // High priority is requested when the counter is 0 or 100, and at 200 it resets to
                // 0 without a request. Trace: update 1 (counter 0) requests, update 101 requests,
                // update 201 resets, update 202 requests again.
                if (requestConnection < 200) {
                    if (requestConnection % 100 == 0) {
                        requestConnectionPriority(gatt, BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                    }
                    requestConnection++;
                } else {
                    requestConnection = 0;
                }
            }
        }


        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        public void requestConnectionPriority(BluetoothGatt gatt, int priority) {
            // Logs whether the request was accepted; a null gatt does nothing.
            if (gatt != null) {
                boolean result = gatt.requestConnectionPriority(priority);
                Log.w("wsh", " requestConnectionPriority : " + result);
            }
        }


    };

    @SuppressLint("NewApi")
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Silence check: once data has arrived and the password was accepted, more than 3000
            // ms without a notification is reported as a disconnect, and the scan window restarts
            // after 600 ms, all on the scan callback thread.
            if (isData) {
                long timeTo = System.currentTimeMillis();
                if ((timeTo - dataTime) > 1000 * 3 && isCodeOk) {
                    isData = false;
                    connectionState = STATE_DISCONNECTED;
                    broadcastUpdate(ACTION_GATT_DISCONNECTED);

                    stopScan();
                    try {
                        Thread.sleep(600);
                        startScan();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Advertisements without either service UUID, in the byte-reversed upper-case form
            // built by UuidFilter, are ignored entirely, so other devices never reach the device
            // list.
            String scanRecordUuid = BytesUtils.BytesToString(scanRecord);
            if (!scanRecordUuid.contains(UuidFilter(deviceService.toString()).toUpperCase())
                    && !scanRecordUuid.contains(UuidFilter(deviceServiceMobot.toString()).toUpperCase())) {
                return;
            }
            if (!addAddress.contains(device.getAddress())) {
                addAddress.add(device.getAddress());
            }
            // The lock is the callback object itself, so it only orders code that synchronizes on
            // this callback.
            boolean connect = false;
            synchronized (this) {
                if (connectionState == STATE_DISCONNECTED) {
                    connect = true;
                }
            }
            // Auto-connect happens only for a device with a stored password and only while no
            // connection is under way; STATE_CONNECTING is set first so later scan results do not
            // start a second connect.
            if (connect && getPassword(device.getAddress()) != null) {
                Log.e(TAG, "onLeScan: connecting--" + device.getName() + "\n " + device.getAddress());
                connectionState = STATE_CONNECTING;//等到蓝牙走这句的时候，蓝牙连接状态设置为1连接中
                connect(device.getAddress());//连接device的地址
            }
            // Every matching advertisement is passed to the device list with its RSSI and record
            // text.
            bleDevicesAdapter.addDevice(device, rssi, scanRecordUuid);
        }
    };

    /**
     * Lets a component bound in the same process call the service directly.
     */
    public class LocalBinder extends Binder {
        public LFBluetootService getService() {
            return LFBluetootService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Closing the gatt when all clients have unbound ends the connection; the gatt field still
     * refers to the closed object.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        close();
        return super.onUnbind(intent);
    }

    private final IBinder mBinder = new LocalBinder();

    /**
     * Sets up the manager, adapter, background threads and lists. It returns true at once when a
     * static instance already exists, and false when Bluetooth is unavailable.
     */
    @SuppressLint("NewApi")
    public boolean initialize() {
        if (mbleService != null) {
            return true;
        }
        if (bluetoothManager == null) {//获取BluetoothManager
            bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }
        bleAdapter = bluetoothManager.getAdapter();//BluetoothAdapter才是蓝牙模块的管理类，上面所说的管理，其实主要就是管理的BluetoothAdapter
        if (bleAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }
        if (scanner == null) {
            scanner = new Scanner(bleAdapter, mLeScanCallback);
        }
        // The address lists are created together with CheckDevice, whose loop waits until
        // oldAddress exists.
        if (null == checkDevice) {
            addAddress = new ArrayList<String>();
            oldAddress = new ArrayList<String>();

            checkDevice = new CheckDevice(bleAdapter);
            checkDevice.start();//CheckDevice是一个后台线程
        }

        bleDevicesAdapter = new BleDevicesAdapter();
        // mbleService must be set before scanner.startScanning, because the Scanner loop
        // dereferences it on its first tick.
        mbleService = this;//拿到入口
        scanner.startScanning();

        gattList = new ArrayList<BluetoothGatt>();
        return true;
    }

    //连接
    @SuppressLint("NewApi")
    public boolean connect(String address) {
        // Starts a direct connection (autoConnect false) to address and makes it aimAddress;
        // results arrive through executor. true means the attempt began, not that the device is
        // connected.
        Log.d(TAG, "connect " + address);
        if (bleAdapter == null || address == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified未指明 address.");
            return false;
        }
        if (gatt != null && !address.equals(gatt.getDevice().getAddress())) {
            Log.d(TAG, "Trying to use an existing BluetoothGatt for connection.");
        }
        // aimAddress is set before the device lookup, so it changes even when no device is
        // returned.
        aimAddress = address;
        BluetoothDevice device = bleAdapter.getRemoteDevice(aimAddress);
        if (device == null) {
            Log.w(TAG, "Device not found.  Unable to connect.");
            return false;
        }
        // The gatt of an earlier connection is closed first, or its client slot stays taken.
        if (gatt != null) {
            gatt.close();
        }
        //executor==BluetoothGattExecutor,连接的设备，和含有的服务
        gatt = device.connectGatt(this, false, executor);
        Log.d(TAG, "Trying to create a new connection, " + executor);
        // connectionState stays 1 until onConnectionStateChange reports the outcome, and onLeScan
        // starts no other connection meanwhile.
        connectionState = STATE_CONNECTING;
        if (gatt != null) {
            gatt.connect();
        }

        if (!oldAddress.contains(address)) {
            oldAddress.add(address);
        }
        return true;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public boolean disconnect(String address) {
        // Acts only when the active gatt belongs to address: it disconnects and closes the gatt,
        // drops aimAddress if it matches and removes the stored password, so onLeScan will not
        // reconnect this device until a password is saved again. It returns true even when nothing
        // was disconnected.
        if (address == null) {
            return false;
        }
        Log.d(TAG, "disconnect " + address);
        if (bleAdapter == null || address == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified未指明 address.");
            return false;
        }

        BluetoothDevice device = bleAdapter.getRemoteDevice(address);
        if (device == null) {
            Log.w(TAG, "Device not found.  Unable to connect.");
            return false;
        }
        if (gatt != null && gatt.getDevice().getAddress().equals(address)) {//connectedBlueToothGatt
            gatt.disconnect();
            gatt.close();
            gatt = null;

            if (aimAddress.equals(address)) {
                aimAddress = null;
            }
            removePassword(address);
            broadcastUpdate(ACTION_GATT_DISCONNECTED);
        }
        return true;
    }

    public String getAimAddress() {
        return aimAddress;
    }

    /**
     * Releases the active gatt; with no gatt it does nothing.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void close() {
        if (gatt == null) {
            return;
        }
        gatt.close();
    }

    /**
     * Returns quietly before initialize or a connection; the value arrives later in
     * onCharacteristicRead.
     */
    @SuppressLint("NewApi")
    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (bleAdapter == null || gatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        gatt.readCharacteristic(characteristic);
    }

    /**
     * Returns quietly before initialize or a connection; the result of the write request is not
     * passed back.
     */
    @SuppressLint("NewApi")
    public void writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (bleAdapter == null || gatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        gatt.writeCharacteristic(characteristic);
    }

    /**
     * Returns whether the RSSI request was started; the value itself arrives in onReadRemoteRssi.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public boolean readRemoteRssi() {
        if (bleAdapter == null || gatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return false;
        }
        return gatt.readRemoteRssi();
    }

    /**
     * Returns null rather than an empty list when there is no gatt.
     */
    @SuppressLint("NewApi")
    public List<BluetoothGattService> getSupportedGattServices() {
        if (gatt == null) {
            return null;
        }
        return gatt.getServices();
    }

    /**
     * Encodes msg as UTF-8 and writes it once through sendData; the password round uses this for
     * CODE=<password>.
     */
    @SuppressLint("NewApi")
    public void sendString(String msg) {
        Log.i("sendData==", msg);
        try {
            sendData(msg.getBytes("utf-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Converts hex text with BytesUtils.StringToBytes and writes it once; a conversion exception
     * is only printed.
     */
    @SuppressLint("NewApi")
    public void sendHexString(String hex) {
        try {
            sendData(BytesUtils.StringToBytes(hex));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes bytes to the write characteristic once and ignores the result; nothing is sent until
     * discovery has found that characteristic.
     */
    @SuppressLint("NewApi")
    public void sendData(byte[] bytes) {
        if (bleAdapter == null || gatt == null) {
            return;
        }
        if (writeCharacteristic != null) {
            writeCharacteristic.setValue(bytes);
            gatt.writeCharacteristic(writeCharacteristic);
        }
        Log.w("sendDataReturn==", "--bytesLen--" + bytes.length);
    }

    // 写入失败时最多重试3次
    @SuppressLint("NewApi")
    public void sendDataReturn(byte[] bytes) {
        if (bleAdapter == null || gatt == null) {
            return;
        }
        // Trace: if the first two writeCharacteristic calls return false and the third returns
        // true, writeTime ends at 3 with returnState true; three false results also stop at 3.
        boolean returnState = false;
        int writeTime = 0;

        if (writeCharacteristic != null) {
            writeCharacteristic.setValue(bytes);
            do {
                writeTime++;
                returnState = gatt.writeCharacteristic(writeCharacteristic);
                Log.w("sendDataReturn==", "-----" + writeTime);
            } while (!returnState && writeTime < 3);
        }
        Log.w("sendDataReturn==", "--bytesLen--" + bytes.length + "----" + returnState + "---" + writeTime);
    }

    /**
     * Polling loop that controls the timing of the LE scan: each 100 ms tick raises scanTime, then
     * starts, stops or resets the scan depending on the adapter state.
     */
    private static class Scanner extends Thread {//扫描
        private final BluetoothAdapter bluetoothAdapter;
        private final BluetoothAdapter.LeScanCallback mLeScanCallback;

        private boolean isStart = false;
        private int bluetoothState = 0;

        Scanner(BluetoothAdapter bluetoothAdapter, BluetoothAdapter.LeScanCallback mLeScanCallback) {
            this.bluetoothAdapter = bluetoothAdapter;
            this.mLeScanCallback = mLeScanCallback;
        }

        @SuppressLint("NewApi")
        public void startScanning() {
            Log.d(TAG, "startScanning");
            synchronized (this) {
                // A Thread may be started only once, so checking isStart under the lock makes
                // repeated calls harmless.
                if (!isStart) {
                    isStart = true;
                    start();
                }
            }
        }

        @SuppressLint("NewApi")
        @Override
        public void run() {
            try {
                while (true) {
                    ++mbleService.scanTime;
                    // Caps scanTime at STOPTIME, for example 1801 becomes 1800, so the counter
                    // cannot grow without bound.
                    mbleService.scanTime = STOPTIME < mbleService.scanTime ? STOPTIME : mbleService.scanTime;
                    int state = bluetoothAdapter.getState();
                    if (state == BluetoothAdapter.STATE_ON) {
                        bluetoothState = BluetoothAdapter.STATE_ON;
                        // Scanning starts once scanTime exceeds 2, about 300 ms after a reset, and
                        // stays on until scanTime reaches STOPTIME.
                        if (mbleService.scanTime < STOPTIME && mbleService.scanTime > 2 && !mbleService.isScanning) {
                            if (bluetoothAdapter.startLeScan(mLeScanCallback)) {//startLeScan出现，等于扫描开始
                                mbleService.isScanning = true;
                                Log.e(TAG, "startScan successfully");
                            } else {
                                Log.e(TAG, "startScan failed");
                            }
                        } else if (mbleService.scanTime >= STOPTIME && mbleService.isScanning) {
                            bluetoothAdapter.stopLeScan(mLeScanCallback);
                            mbleService.isScanning = false;
                            Log.e(TAG, "stopLeScan successfully");
                        }
                    } else if (state == BluetoothAdapter.STATE_TURNING_ON) {
                        // scanTime stays 0 while Bluetooth is turning on, so a fresh scan window
                        // begins once it is on.
                        mbleService.scanTime = 0;
                    } else if (state == BluetoothAdapter.STATE_OFF) {
                        // bluetoothState remembers the last state seen, so the disconnect
                        // broadcast goes out once per switch-off rather than on every tick.
                        if (bluetoothState != BluetoothAdapter.STATE_OFF) {
                            bluetoothState = BluetoothAdapter.STATE_OFF;
                            mbleService.broadcastUpdate(ACTION_GATT_DISCONNECTED);
                            bluetoothAdapter.stopLeScan(mLeScanCallback);
                            mbleService.isScanning = false;
                        }
                    }
                    sleep(100);
                }
            } catch (InterruptedException e) {

            } finally {
                // An interrupt ends the loop, and this block then stops any scan still running.
                Log.d(TAG, "stopScan");
                bluetoothAdapter.stopLeScan(mLeScanCallback);
            }
        }
    }

    /**
     * Every 3 seconds while scanning, compares the service's view with the devices the system
     * reports as GATT-connected.
     */
    private static class CheckDevice extends Thread {
        private final BluetoothAdapter bluetoothAdapter;

        CheckDevice(BluetoothAdapter bluetoothAdapter) {
            this.bluetoothAdapter = bluetoothAdapter;
        }

        @SuppressLint("NewApi")
        @Override
        public void run() {

            try {
                while (true) {
                    if (mbleService != null && mbleService.oldAddress != null && mbleService.isScanning) {
                        List<BluetoothDevice> devices = mbleService.bluetoothManager.getConnectedDevices(BluetoothProfile.GATT);
                        mbleService.bluetoothManager.getConnectedDevices(BluetoothProfile.GATT_SERVER);
                        Log.e(TAG, "connected(aim:" + mbleService.aimAddress + ") size " + devices.size() + "---" + devices);
                        if (devices.size() == 1) {
                            // With exactly one connected device, it is adopted as current and
                            // authenticated only when the device list's current address is neither
                            // aimAddress nor that device.
                            if (!TextUtils.equals(mbleService.bleDevicesAdapter.currentDeviceAddress, mbleService.aimAddress) && !TextUtils.equals(mbleService.bleDevicesAdapter.currentDeviceAddress, devices.get(0).getAddress())) {
                                mbleService.connectedAddress = devices.get(0).getAddress();
                                mbleService.bleDevicesAdapter.currentDeviceAddress = devices.get(0).getAddress();
                                mbleService.broadcastUpdate(ACTION_GATT_CONNECTED);
                            }
                        } else if (devices.size() > 1) {
                            // With several connected devices, the gatts for every device other
                            // than aimAddress are closed and dropped, and the aim device is made
                            // current and announced.
                            for (BluetoothDevice ble : devices) {
                                if (!ble.getAddress().equals(mbleService.aimAddress)) {
                                    for (int i = 0; i < mbleService.gattList.size(); i++) {
                                        String address = mbleService.gattList.get(i).getDevice().getAddress();
                                        if (ble.getAddress().equals(address)) {
                                            mbleService.gattList.get(i).close();
                                            // i-- keeps the index on the element that moved into
                                            // the removed slot.
                                            mbleService.gattList.remove(i--);
                                        }
                                    }
                                    Log.i(TAG, "mbleService.gattHashMap" + ble.getAddress());
                                } else {
                                    mbleService.bleDevicesAdapter.currentDeviceAddress = mbleService.aimAddress;
                                    mbleService.broadcastUpdate(ACTION_GATT_CONNECTED);
                                }
                            }
                        } else if (devices.size() == 0 && mbleService.connectedAddress != null) {
                            // With no connected devices, connectedAddress is cleared.
                            mbleService.connectedAddress = null;
                        }
                    }
                    sleep(3000);
                }
            } catch (InterruptedException e) {

            }
        }
    }

    /**
     * Passwords are stored under the device address as the key; null means none is saved.
     */
    public String getPassword(String address) {
        String password = MyApplication.preferences.getString(address, null);
        Log.w(TAG, "getPassword password(" + address + "): " + (password != null));
        return password;
    }

    /**
     * Also writes the last-used password key; commit writes synchronously.
     */
    public void savePassword(String address, String password) {
        SharedPreferences.Editor edit = MyApplication.preferences.edit();
        edit.putString(address, password);
        edit.putString(Constants.PREFERENCES_BLUETOOTH_PASSWORD, password);
        edit.commit();
        Log.w(TAG, "savePassword password(" + address + ")");
    }

    /**
     * Removing the key makes getPassword return null for this address, which stops auto-connect in
     * onLeScan.
     */
    public void removePassword(String address) {
        SharedPreferences.Editor edit = MyApplication.preferences.edit();
        edit.remove(address);
        edit.commit();
    }

    public void showToast(final String str, final boolean longShow) {
        // GATT callbacks arrive on a binder thread; a toast needs the main one.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (longShow) {
                    Toast.makeText(LFBluetootService.this, str, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(LFBluetootService.this, str, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    // 去掉"-"后按字节倒序排列UUID，用于匹配广播数据中的服务UUID
    private String UuidFilter(String uuid) {
        // The scan record carries 128-bit UUIDs in little-endian byte order, so pairs are taken
        // from the end. Example: "ab-cd-ef" becomes "abcdef", then pairs ef, cd, ab give "efcdab";
        // with an odd length the first character is dropped.
        String returnUUID = "";

        String tempUUID = uuid.replace("-", "");
        for (int i = 0; i < tempUUID.length() / 2; i++) {
            String str = tempUUID.substring(tempUUID.length() - i * 2 - 2, tempUUID.length() - i * 2);
            returnUUID += str;
        }

        return returnUUID;
    }


}
