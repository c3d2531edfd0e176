/*
 * Stores track points in one SQLite table named log through SQLiteOpenHelper, with insert,
 * time-window query, single-row lookup and clear-all operations. Every method catches exceptions
 * and returns -1, an empty or partly filled list, null, or nothing instead of throwing. An upgrade
 * drops the table, so all stored points are lost.
 */
package app.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class LogDatabase extends SQLiteOpenHelper {
    public static String DATABASE_NAME = "log_database";

    public LogDatabase(Context context) {
        // The schema version is 1; raising it runs onUpgrade, which deletes every stored row.
        super(context, DATABASE_NAME,
                null, // factory
                1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The "name" column holds TrackPoint.eventCode, and "id" is read back into TrackPoint.id.
        String CREATE_LOG_TABLE = "CREATE TABLE log(" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "time LONG," +
                "name INT," +
                "positionLng DOUBLE," +
                "positionLat DOUBLE " +
                ");";

        db.execSQL(CREATE_LOG_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS log");
        // Create tables again
        onCreate(db);
    }

    public long insertLog(TrackPoint trackPoint) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues data = new ContentValues();
            data.put("time", trackPoint.time);
            data.put("name", trackPoint.eventCode);
            data.put("positionLat", trackPoint.latitude);
            data.put("positionLng", trackPoint.longitude);
            // Returns the new row id, or -1 when SQLite rejects the insert or the catch below
            // handles an exception.
            return db.insert("log", null, data);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * flags 0 matches every event code, and any other value keeps only rows whose name column
     * equals it. Both time bounds are exclusive, so firstTime 100 and lastTime 200 keep times from
     * 101 to 199.
     */
    public ArrayList<TrackPoint> queryLogs(int flags, long firstTime, long lastTime) {
        ArrayList<TrackPoint> result = new ArrayList<>();
        String where;
        try {
            if (flags == 0)
                where = " WHERE time > " + firstTime + " AND time < " + lastTime;
            else
                where = " WHERE name = " + flags + " AND time > " + firstTime + " AND time < " + lastTime;
            String query = "SELECT  * FROM log" + where;
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery(query, null);
            // The cursor is walked from last row to first, so the list holds the rows in the
            // reverse of the cursor's order.
            if (cursor.moveToLast()) {
                do {
                    TrackPoint trackPoint = new TrackPoint();
                    trackPoint.id = cursor.getInt(cursor.getColumnIndex("id"));
                    trackPoint.time = cursor.getLong(cursor.getColumnIndex("time"));
                    trackPoint.eventCode = cursor.getInt(cursor.getColumnIndex("name"));
                    trackPoint.latitude = cursor.getDouble(cursor.getColumnIndex("positionLat"));
                    trackPoint.longitude = cursor.getDouble(cursor.getColumnIndex("positionLng"));
                    result.add(trackPoint);
                } while (cursor.moveToPrevious());
            }
            cursor.close();
        } catch (Exception e) {
            //empty
        }
        return result;
    }

    /**
     * With no row for the id, null is returned.
     */
    public TrackPoint getLog(long id) {
        try {
            // The id is placed straight into the SQL text; only the first matching row is read.
            String query = "SELECT  * FROM log WHERE id = " + id;
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery(query, null);
            if (cursor != null && !cursor.moveToFirst()) {
                cursor.close();
                return null;
            }
            TrackPoint trackPoint = new TrackPoint();
            trackPoint.id = cursor.getInt(cursor != null ? cursor.getColumnIndex("id") : 0);
            trackPoint.time = cursor.getLong(cursor.getColumnIndex("time"));
            trackPoint.eventCode = cursor.getInt(cursor.getColumnIndex("name"));
            trackPoint.latitude = cursor.getDouble(cursor.getColumnIndex("positionLat"));
            trackPoint.longitude = cursor.getDouble(cursor.getColumnIndex("positionLng"));
            cursor.close();
            return trackPoint;
        } catch (Exception e) {
            return null;
        }
    }

    public void clearLogs() {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            // A null where clause deletes every row, while the table itself stays.
            db.delete("log", null, null);
        } catch (Exception ignored) {
        }
    }
}
