/*
 * Opens the app's private SharedPreferences file named in Constants, so callers of getMyPref share
 * one store.
 */
package com.ixdelor.skywalker.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * My SharedPreferences
 */
public class MyPreference {

    public static SharedPreferences getMyPref(Context context) {
        return context.getSharedPreferences(Constants.PREFERENCES_PREFERENCE_NAME, Context.MODE_PRIVATE);
    }
}
