/*
 * Stores string values by key in one SQLite table with write-ahead logging. Each instance opens
 * its readable and writable handles lazily on first use, keeps them, and closes both in finalize.
 * The key column is UNIQUE with replace on conflict, so putString on an existing key overwrites
 * its value instead of adding a row. getString returns null when the key is absent.
 */
package com.baidu.mobads.action.device;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class KvStore {
    private DbHelper dbHelper;
    private SQLiteDatabase writableDb;
    private SQLiteDatabase readableDb;

    public KvStore(Context context) {
        this.dbHelper = new DbHelper(context);
        // Write-ahead logging lets reads go on while a write is in progress on the same file.
        dbHelper.setWriteAheadLoggingEnabled(true);
    }

    private SQLiteDatabase getWritableDatabase() {
        if (this.writableDb == null) {
            this.writableDb = this.dbHelper.getWritableDatabase();
        }

        return this.writableDb;
    }

    private SQLiteDatabase getReadableDatabase() {
        if (this.readableDb == null) {
            this.readableDb = this.dbHelper.getReadableDatabase();
        }

        return this.readableDb;
    }

    @Override
    protected void finalize() throws Throwable {
        if (this.readableDb != null) {
            this.readableDb.close();
        }

        if (this.writableDb != null) {
            this.writableDb.close();
        }

        super.finalize();
    }

    public boolean putString(String key, String value) {
        ContentValues values = new ContentValues();
        values.put("k", key);
        values.put("v", value);
        // insert returns -1 on failure, so true means the row was written or replaced.
        return this.getWritableDatabase().insert("tb_bd_action_kv_str", null, values) != -1L;
    }

    public String getString(String key) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("select v from tb_bd_action_kv_str where k=?", new String[]{key});
        String result = null;
        // Keys are unique, so at most one row comes back; with no row the result stays null.
        if (cursor.moveToFirst()) {
            int columnIndex = cursor.getColumnIndexOrThrow("v");
            result = cursor.getString(columnIndex);
        }

        cursor.close(); return result;
    }

    private static class DbHelper extends SQLiteOpenHelper {
        public DbHelper(Context context) {
            super(context, "db_bd_action_kv.db", null, 1);
        }

        public void onCreate(SQLiteDatabase db) {
            db.execSQL("create table if not exists tb_bd_action_kv_str (k text UNIQUE on conflict replace, v text)");
        }

        /**
         * Any version change drops the table and recreates it, so all stored values are lost.
         */
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS tb_bd_action_kv_str");
            this.onCreate(db);
        }
    }
}
