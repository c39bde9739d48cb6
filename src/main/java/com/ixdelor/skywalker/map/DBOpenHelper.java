/*
 * Opens the version-1 SQLite file "gps_skywalker.db" and creates one gpsinfo table. It has an
 * autoincrement id plus location JSON, timestamp, distance, time and speed columns, all stored as
 * text. onUpgrade does nothing.
 */
package com.ixdelor.skywalker.map;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBOpenHelper extends SQLiteOpenHelper {

    public DBOpenHelper(Context context) {
        super(context, "gps_skywalker.db", null, 1);
    }

    public void onCreate(SQLiteDatabase db) {
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS gpsinfo (gpsinfoid integer primary key autoincrement, location varchar, timeInterval varchar,distance varchar,time varchar,topspeed varchar,avgspeed varchar)");
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
