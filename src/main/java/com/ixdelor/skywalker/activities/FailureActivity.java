/*
 * Failure screen on which the back and continue buttons both just close the activity, while the
 * settings button opens SetActivity.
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

public class FailureActivity extends Activity implements View.OnClickListener{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.addActivity(this);
        DensityUtils.setWindowStatusBarColor(this, R.color.colorBlack);
        setContentView(R.layout.activity_failure);
        ViewUtils.inject(FailureActivity.this);
    }

    @OnClick({R.id.top_back, R.id.top_set, R.id.Continue})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.top_back:
                finish();
                break;
            case R.id.top_set:
                // FLAG_ACTIVITY_CLEAR_TOP means that if SetActivity is already in the task, the
                // activities above it are closed and that instance is brought forward.
                startActivity(new Intent(FailureActivity.this,SetActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                break;
            case R.id.Continue:
                // Last case, so falling off the end of the switch has the same effect as a break.
                finish();
        }
    }
}
