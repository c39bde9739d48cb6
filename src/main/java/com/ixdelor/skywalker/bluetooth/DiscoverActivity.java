/*
 * Shows the adapter held by the LFBluetootService singleton and starts a scan when created. A
 * receiver registered in onCreate reacts to the service's broadcasts: the two password requests
 * open one dialog with different titles, and CODE_OK opens MainActivity. The dialog puts the typed
 * password on the service and sends it, so the tap, the request, the reply and the verdict all
 * pass through that singleton.
 */
package com.ixdelor.skywalker.bluetooth;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.ixdelor.skywalker.R;
import com.ixdelor.skywalker.activities.MainActivity;
import com.ixdelor.skywalker.utils.DensityUtils;
import com.ixdelor.skywalker.utils.MyApplication;

/**
 * Lists the scooters found by the scan; a tap connects to one, the password is asked for when the
 * service requests it, and the dashboard opens once the scooter accepts it.
 */
public class DiscoverActivity extends Activity implements View.OnClickListener {
    private static final String TAG = "DiscoverActivity";
    @ViewInject(R.id.discover_list)
    ListView discover_list;
    private AlertDialog passwordDialog;
    // The dashboard opens on CODE_OK only while this list is the screen in front.
    private boolean isFront;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.addActivity(this);
        DensityUtils.setWindowStatusBarColor(this, R.color.colorBlack);
        setContentView(R.layout.activity_discover);
        ViewUtils.inject(this);
        // The adapter belongs to the service, not to this screen, so it keeps the devices already
        // found and is filled by the scan whether or not this list is showing.
        discover_list.setAdapter(LFBluetootService.getInstent().getBleDevicesAdapter());
        discover_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItemAtPosition asks the adapter's getItem, which returns the BluetoothDevice
                // at that position, so the cast holds.
                BluetoothDevice device = (BluetoothDevice) parent.getItemAtPosition(position);
                Log.d(TAG, "connect " + device.getAddress());
                // Only the address is passed; the password dialog comes later, when the service
                // broadcasts its request.
                LFBluetootService.getInstent().connect(device.getAddress());
            }
        });
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(LFBluetootService.ACTION_BLE_REQUEST_PASSWORD);
        intentFilter.addAction(LFBluetootService.ACTION_BLE_REQUEST_PASSWORD_AGAIN);
        intentFilter.addAction(LFBluetootService.ACTION_BLE_CODE_OK);
        // Unregistered in onDestroy
        registerReceiver(mReceiver, intentFilter);
        // Scanning starts only here, once per creation; coming back to this screen through
        // onResume does not start it again.
        LFBluetootService.getInstent().startScan();
    }

    @OnClick({R.id.discover_back})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.discover_back:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set in onResume and cleared in onPause, so a CODE_OK that arrives while the dashboard
        // covers this list does not start a second dashboard.
        isFront = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isFront = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mReceiver);
        // Dismissed here so that no dialog window stays attached to a destroyed screen.
        if (passwordDialog != null && passwordDialog.isShowing()) {
            passwordDialog.dismiss();
        }
    }

    /**
     * Asks for the Bluetooth password. OK with a text sends "CODE=" + text, and the service saves
     * the password for that scooter once it answers CODE_OK; OK on an empty field only shows a
     * toast and keeps the dialog open.
     */
    private void showPasswordDialog(int titleId) {
        // A second request, such as the retry after a wrong password, replaces the open dialog
        // instead of stacking another one on top.
        if (passwordDialog != null && passwordDialog.isShowing()) {
            passwordDialog.dismiss();
        }
        final EditText passwordEdit = new EditText(this);
        passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyDialog);
        builder.setTitle(titleId);
        builder.setView(passwordEdit);
        // The listener is set on the button after show(), so that an empty field does not close
        // the dialog.
        builder.setPositiveButton(R.string.ok, null);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // show() creates the buttons, so getButton returns the positive button only after this
        // call.
        final AlertDialog dialog = builder.show();
        // Kept so that the next request or onDestroy can dismiss it.
        passwordDialog = dialog;
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Surrounding spaces are trimmed, so " abc " sends "CODE=abc" and a field of
                // spaces only counts as empty.
                String password = passwordEdit.getText().toString().trim();
                if (password.isEmpty()) {
                    Toast.makeText(DiscoverActivity.this, R.string.label_isempty, Toast.LENGTH_SHORT).show();
                    return;
                }
                LFBluetootService service = LFBluetootService.getInstent();
                // Put on the service before the send, so that it is already there when the
                // scooter's answer arrives.
                service.password = password;
                service.sendString("CODE=" + password);
                dialog.dismiss();
            }
        });
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            Log.d(TAG, "onReceive " + action);
            if (LFBluetootService.ACTION_BLE_REQUEST_PASSWORD.equals(action)) {
                showPasswordDialog(R.string.input_password);
            } else if (LFBluetootService.ACTION_BLE_REQUEST_PASSWORD_AGAIN.equals(action)) {
                showPasswordDialog(R.string.password_error_again);
            } else if (LFBluetootService.ACTION_BLE_CODE_OK.equals(action) && isFront) {
                // This list stays underneath, so going back from the dashboard returns here.
                startActivity(new Intent(DiscoverActivity.this, MainActivity.class));
            }
        }
    };
}
