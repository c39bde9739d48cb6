package com.ixdelor.skywalker.utils;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's Application: holds the shared preferences and every screen that has opened, so that
 * exit() can close them all.
 */
public class MyApplication extends Application {
    public static SharedPreferences preferences;
    private static List<Activity> activities = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        preferences = MyPreference.getMyPref(this);
    }

    public static void addActivity(Activity activity) {
        activities.add(activity);
    }

    /**
     * Finishes every screen that was added; the process itself is left to the system.
     */
    public static void exit() {
        for (Activity activity : activities) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        activities.clear();
    }
}
