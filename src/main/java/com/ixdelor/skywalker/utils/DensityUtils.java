/*
 * Two window helpers for activities: one colours the status bar, and the other shows the
 * not-connected notice.
 */
package com.ixdelor.skywalker.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

import com.ixdelor.skywalker.R;

public class DensityUtils {

    /* 设置状态栏颜色 */
    public static void setWindowStatusBarColor(Activity activity, int colorResId) {
        // setStatusBarColor only exists from Lollipop on, so on older versions the call is skipped
        // and the bar keeps its default colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            // Without this flag the window does not draw the status bar background in the given
            // colour.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(activity.getResources().getColor(colorResId));
        }
    }

    /* 蓝牙未连接提示 */
    public static void disconnectDialog(Activity activity) {
        // The OK button has no listener, so pressing it only closes the notice.
        new AlertDialog.Builder(activity, R.style.MyDialog)
                .setMessage(R.string.disconnected)
                .setPositiveButton(R.string.ok, null)
                .show();
    }
}
