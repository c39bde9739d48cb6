/*
 * Registers itself with MyApplication so that exit() can finish it, colours the status bar, then
 * binds two taps through ViewUtils: back finishes the screen and the password row opens
 * BluPwdActivity over it.
 */
package com.ixdelor.skywalker.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.ixdelor.skywalker.R;
import com.ixdelor.skywalker.utils.DensityUtils;
import com.ixdelor.skywalker.utils.MyApplication;

/**
 * Settings screen: leads to the Bluetooth password change.
 */
public class SetActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.addActivity(this);
        DensityUtils.setWindowStatusBarColor(this, R.color.colorBlack);
        setContentView(R.layout.activity_set);
        // Must come after setContentView, because the injection looks up the annotated ids in the
        // inflated layout.
        ViewUtils.inject(this);
    }

    @OnClick({R.id.set_back, R.id.set_bluetooth_password})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.set_back:
                finish();
                break;
            case R.id.set_bluetooth_password:
                startActivity(new Intent(SetActivity.this, BluPwdActivity.class));
                break;
        }
    }
}
