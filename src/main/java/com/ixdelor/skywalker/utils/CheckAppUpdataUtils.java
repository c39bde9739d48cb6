/*
 * Checks whether a newer release of the running app is published and, if so, sends the user to its
 * store page. checkUpdate reads the installed package name and version, then fetches the given URL
 * asynchronously with OkHttp; the response callback passes the body to showUpdaDialog. That method
 * pulls the first "softwareVersion" number out of the body, compares it part by part with the
 * installed versionName via compareVersion, and on a newer remote version posts a dialog to the UI
 * thread whose OK button calls updateApp. A network failure is only logged, and nothing is shown
 * when the versions are equal or the remote one is older.
 */
package com.ixdelor.skywalker.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.ixdelor.skywalker.R;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 版本检测工具类，分别为检测更新与更新App
 */
public class CheckAppUpdataUtils {
    /*检测APP版本更新*/
    public static void checkUpdate(final Activity activity, String url) {
        Log.i("responseJSON","responseJSON---------onFailure");
        try {
            final String packageName = activity.getPackageName();
            // Read before the request so the callback can compare against this installed
            // versionName; a lookup failure skips the network call entirely and lands in the catch
            // below.
            final PackageInfo info = activity.getPackageManager().getPackageInfo(packageName, 0);
            //联网，解析
            Request request = new Request.Builder().url(url).build();
            OkHttpClient okHttpClient = new OkHttpClient();
            okHttpClient.setReadTimeout(10,TimeUnit.SECONDS);
            Call call = okHttpClient.newCall(request);
            // enqueue returns at once and runs the callbacks on an OkHttp worker thread, which is
            // why the dialog is later posted with runOnUiThread.
            call.enqueue(new Callback() {

                @Override
                public void onFailure(Request request, IOException e) {
                    Log.i("responseJSON","responseJSON---------onFailure");
                }

                @Override
                public void onResponse(Response response) throws IOException {
                    // Reads the whole body into one string, since the pattern below searches all
                    // of it.
                    String jsonResult = response.body().string();
                    showUpdaDialog(jsonResult,packageName,info,activity);
                }

            });
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    private static void showUpdaDialog(String jsonResult, final String packageName, PackageInfo info, final Activity activity) {
        Log.i("responseJSON","responseJSON---------"+jsonResult);
        // After the key, \W* skips quotes, colon and spaces, then digits and dots are captured, so
        // "softwareVersion": "2.1.0" yields 2.1.0; only the first match is used.
        Pattern p = Pattern.compile("\"softwareVersion\"\\W*([\\d\\.]+)");
        Matcher m = p.matcher(jsonResult);
        if (m.find()) {
            Log.v("ids", "ver.:" + m.group(1) + "".compareTo(info.versionName));
            // Compared number by number, so "1.10" is newer than "1.9".
            if (compareVersion(m.group(1), info.versionName) > 0) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A screen closed before the answer came has no window for the dialog.
                        if (activity.isFinishing()) {
                            return;
                        }
                        // The dialog cannot be cancelled, so OK is the only way out, and it opens
                        // the store where an app can.
                        new AlertDialog.Builder(activity, R.style.MyDialog)
                                .setTitle("Update")
                                .setMessage("App have update,please update!")
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        updateApp(activity, packageName);
                                    }
                                })
                                .setCancelable(false)
                                .create().show();
                    }
                });
            }
        }
    }

    /**
     * Returns the difference of the first unequal dot-separated parts, with missing or empty parts
     * counted as 0: "2.0" against "1.9.5" gives 2 - 1 = 1, and "1.2" equals "1.2.0". Each part
     * must be a plain integer for Integer.parseInt.
     */
    private static int compareVersion(String version1, String version2) {
        String[] parts1 = version1.split("\\.");
        String[] parts2 = version2.split("\\.");
        for (int i = 0; i < Math.max(parts1.length, parts2.length); i++) {
            int part1 = i < parts1.length && !parts1[i].isEmpty() ? Integer.parseInt(parts1[i]) : 0;
            int part2 = i < parts2.length && !parts2[i].isEmpty() ? Integer.parseInt(parts2[i]) : 0;
            if (part1 != part2) {
                return part1 - part2;
            }
        }
        return 0;
    }

    private static void updateApp(Activity activity, String packageName) {
        Log.i("ids", "packageName--" + packageName);
        // A market URI needs an app that handles it; without one the user is told so.
        Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + packageName));
        try {
            activity.startActivity(viewIntent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, "No app can open the store.", Toast.LENGTH_LONG).show();
        }
    }

    public interface startMainActivity {
    }

}
