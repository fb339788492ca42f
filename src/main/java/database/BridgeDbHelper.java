/*
 * SQLite access to stored bridges in bridge.db, schema version 1. getBridgeByMac opens the
 * writable database, reads the first row whose mac matches, maps it to BridgeInfo and closes
 * again, so no connection stays open between calls. It returns null when opening fails or no row
 * matches.
 */
package database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import bridge.BridgeInfo;

public class BridgeDbHelper extends SQLiteOpenHelper {
    /**
     * Non-null only between openDatabase and closeDatabase.
     */
    public SQLiteDatabase database;

    public BridgeDbHelper(Context context) {
        super(context, "bridge.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The selected column is stored, but bridgeFromCursor never reads it.
        db.execSQL("CREATE TABLE bridge (mac TEXT, ip TEXT, key_prefix TEXT, selected INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public boolean openDatabase() {
        try {
            database = getWritableDatabase();
            return true;
        } catch (SQLiteException e) {
            return false;
        }
    }

    public void closeDatabase() {
        close();
        database = null;
    }

    public static BridgeInfo bridgeFromCursor(Cursor cursor) {
        BridgeInfo bridge = new BridgeInfo();
        // Reads the cursor's current row; getColumnIndexOrThrow throws IllegalArgumentException if
        // a column is missing.
        bridge.mac = cursor.getString(cursor.getColumnIndexOrThrow("mac"));
        bridge.ip = cursor.getString(cursor.getColumnIndexOrThrow("ip"));
        bridge.keyPrefix = cursor.getString(cursor.getColumnIndexOrThrow("key_prefix"));
        return bridge;
    }

    public BridgeInfo getBridgeByMac(String mac) {
        if (!openDatabase()) {
            return null;
        }
        // The cursor closes at the end of the try block, before finally closes the database.
        try (Cursor cursor = database.rawQuery("SELECT * FROM bridge WHERE mac = ?", new String[]{mac})) {
            return cursor.moveToFirst() ? bridgeFromCursor(cursor) : null;
        } finally {
            closeDatabase();
        }
    }
}
