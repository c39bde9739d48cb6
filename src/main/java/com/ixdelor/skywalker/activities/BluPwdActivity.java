/*
 * Lets the user change the scooter's Bluetooth password from a three-field form. Pressing save
 * reads the old, new and repeated entries. It checks the old entry against the password in the
 * application's shared preferences, validates the new one, and only then sends "SC+" followed by
 * the new password through the LFBluetootService singleton. It also passes the new password to
 * savePassword for the connected address. Each failed check shows a toast and stops without
 * sending anything.
 */
package com.ixdelor.skywalker.activities;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.ixdelor.skywalker.R;
import com.ixdelor.skywalker.bluetooth.LFBluetootService;
import com.ixdelor.skywalker.utils.Constants;
import com.ixdelor.skywalker.utils.DensityUtils;
import com.ixdelor.skywalker.utils.MyApplication;

public class BluPwdActivity extends Activity implements View.OnClickListener{
    @ViewInject(R.id.rename_oldpwd)
    EditText rename_oldpwd;
    @ViewInject(R.id.rename_new_pwd)
    EditText rename_new_pwd;
    @ViewInject(R.id.rename_new_repwd)
    EditText rename_new_repwd;
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    String newpwd;
    String oldpwd;
    String repwd;
    String pwdChanged;
    String dataPwd;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.addActivity(this);
        DensityUtils.setWindowStatusBarColor(this, R.color.colorBlack);
        setContentView(R.layout.activity_ble_rename);
        // Injection must follow setContentView so the @ViewInject fields and the @OnClick binding
        // find their views in the inflated layout.
        ViewUtils.inject(this);
        preferences = MyApplication.preferences;
        editor = preferences.edit();
    }
    
    /**
     * Bound by xUtils to both the back and save ids, so a single handler dispatches on the view
     * id.
     */
    @OnClick({R.id.account_top_back,R.id.rename_bluetooth_name_save})
    public void onClick(View view) {
        switch (view.getId()) {		
            case R.id.account_top_back:
                finish();
                break;		
            case R.id.rename_bluetooth_name_save:
                ChangeBluetoothPwd();
                break;
        }
    }

    private void ChangeBluetoothPwd() {
        // Values are trimmed, so an entry of only spaces counts as empty in the check below.
        oldpwd = rename_oldpwd.getText().toString().trim();
        newpwd = rename_new_pwd.getText().toString().trim();
        repwd = rename_new_repwd.getText().toString().trim();
        // With no password stored yet, the old entry must be "000000" to pass.
        dataPwd = preferences.getString(Constants.PREFERENCES_BLUETOOTH_PASSWORD,"000000");
        if (oldpwd.isEmpty() || newpwd.isEmpty() || repwd.isEmpty()) {
            Toast.makeText(BluPwdActivity.this, R.string.label_isempty, Toast.LENGTH_SHORT).show();
        }
        else {
            // This runs before the old password is verified, so old and new both "123456" show
            // new_old_same even when "123456" is not the stored password.
            if (oldpwd.equals(newpwd)){
                Toast.makeText(BluPwdActivity.this, R.string.new_old_same, Toast.LENGTH_SHORT).show();
                return;
            }
            if(oldpwd.equals(dataPwd)){
                changePassword(newpwd,repwd);
            }
            else {
                Toast.makeText(BluPwdActivity.this, R.string.oldpwd_error, Toast.LENGTH_SHORT).show();
            }
        }
    }
    /**
     * The new password must be exactly 6 characters and equal to the repeated entry.
     */
    private void changePassword(String newpwd, String repwd) {
        if (newpwd.isEmpty()) {
            Toast.makeText(getApplicationContext(),R.string.validation_error_password_empty, Toast.LENGTH_SHORT).show();
            return;
        } else if (newpwd.length() < 6) {
            Toast.makeText(getApplicationContext(),R.string.validation_error_password_too_short , Toast.LENGTH_SHORT).show();
            return;
        }
        else if (newpwd.length() > 6) {
            Toast.makeText(getApplicationContext(),R.string.validation_error_password_too_long , Toast.LENGTH_SHORT).show();
            return;
        }

        // A mismatch is reported only after the length passes, so "123456" with a repeat of
        // "123457" shows not_match.
        if (!newpwd.equals(repwd)) {
            Toast.makeText(getApplicationContext(),R.string.validation_error_password_not_match , Toast.LENGTH_SHORT).show();
            return;
        }

        // For new password "654321" this sends "SC+654321"; the success toast follows at once
        // without waiting for any reply from the device.
        LFBluetootService.getInstent().sendString("SC" + "+" + newpwd);
        // Stored under the connected scooter's address too, where the next connection reads it.
        LFBluetootService.getInstent().savePassword(LFBluetootService.getInstent().getConnectedAddress(), newpwd);
        Log.d("BluPwdActivity","pwdChanged");
        Toast.makeText(getApplicationContext(),"The Bluetooth password is successfully modified!", Toast.LENGTH_SHORT).show();
    }

}
