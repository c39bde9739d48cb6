package com.ixdelor.skywalker.map;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * 轨迹数据的业务逻辑层, on the gpsinfo table of DBOpenHelper.
 */
public class GPSInfoService {
    private static final String TABLE = "gpsinfo";
    private DBOpenHelper dbOpenHelper;

    public GPSInfoService(Context context) {
        this.dbOpenHelper = new DBOpenHelper(context);
    }

    /**
     * Stores the six values of one ride and returns the new row id, or -1 on failure.
     */
    public long insert(GPSInfo gpsInfo) {
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("location", gpsInfo.getLocation());
        values.put("timeInterval", gpsInfo.getTimeInterval());
        values.put("distance", gpsInfo.getDistance());
        values.put("time", gpsInfo.getTime());
        values.put("topspeed", gpsInfo.getTopSpeed());
        values.put("avgspeed", gpsInfo.getAvgSpeed());
        // The database is left open: the helper keeps it, and closing it here would also close
        // a cursor returned by select() on this service.
        return db.insert(TABLE, null, values);
    }

    /**
     * Returns every stored ride in the order they were inserted (oldest first). The caller reads
     * the columns by name and owns the cursor.
     */
    public Cursor select() {
        SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
        return db.query(TABLE, null, null, null, null, null, "gpsinfoid ASC");
    }

    /**
     * Removes every ride whose timeInterval equals the one of gpsInfo and returns how many rows
     * went.
     */
    public int delete(GPSInfo gpsInfo) {
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        return db.delete(TABLE, "timeInterval = ?", new String[]{gpsInfo.getTimeInterval()});
    }
}
