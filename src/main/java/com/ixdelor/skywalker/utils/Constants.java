/*
 * Holds the name of the app's SharedPreferences file, the keys stored in it for first launch,
 * Bluetooth name and password, mode and trip figures, and a store page prefix.
 */
package com.ixdelor.skywalker.utils;

/*
* 常量配置类
* */

public class Constants {
    /* sharedPreferences  */
    public static String PREFERENCES_PREFERENCE_NAME = "SKYWALKER";
    public static String PREFERENCES_FIRST_IN = "first_in";
    public static String PREFERENCES_NAME = "bleName";
    public static String PREFERENCES_BLUE_PASSWORD = "blePwd";
    public static String PREFERENCES_BLUETOOTH_PASSWORD = "ble_pwd";
    public static String PREFERENCES_PERSONAL_MODE = "mode";
    /**
     * The package name is appended after the trailing id= to form a full store page address.
     */
    public static String PREFERENCES_UPDATE_URL = "https://play.google.com/store/apps/details?id=";

    public static final String PREFERENCES_TIMEINTERVAL = "timeInterval";
    public static final String PREFERENCES_DISTANCE = "distance";
    public static final String PREFERENCES_AVG_SPEED = "avg_speed";
    public static final String PREFERENCES_TOP_SPEED = "topSpeed";
    public static final String PREFERENCES_TIME = "time";
    public static final String PREFERENCES_JSON_ARRAY = "JsonArray";

}
