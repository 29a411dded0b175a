/*
 * Stores queued statistics in SQLite as one table of rows, each holding an autoincrement id, a
 * userid and JSON text content. add, getContent, deleteContent, getUsers and getCount each hold
 * the helper's monitor, so a shared instance runs them one at a time. Writes open a writable
 * database and close it in finally. Reads go through rawQuery, which keeps the handle in the db
 * field so close can release it after the cursor has been read. Uploaded batches are removed by
 * deleteContent, which deletes a user's lowest ids first.
 */
package com.veldatix.ebag.count;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DBHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "ebagcount.db";
    private static final String TB_NAME = "count";
    private static final String ID = "id";
    private static final String USERID = "userid";
    private static final String CONTENT = "content";

    public DBHelper(Context context) {
        // Schema version 1; onUpgrade is empty, so raising the version would leave the existing
        // table as it is.
        super(context, DB_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // if not exists avoids an error when the table is already present.
        String tbCreate = String.format("create table if not exists  %s(%s integer primary key autoincrement, %s integer, %s text )",
                TB_NAME, ID, USERID, CONTENT);
        try {
            sqLiteDatabase.execSQL(tbCreate);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {

    }

    private boolean insert(ContentValues values) {
        boolean result = false;
        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();
            // SQLiteDatabase.insert returns -1 on failure, otherwise the new row id.
            if (db.insert(TB_NAME, null, values) != -1)
                result = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) db.close();
        }
        return result;
    }

    private boolean delete(int id) {
        boolean result = false;
        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();
            db.delete(TB_NAME, ID + "", new String[]{String.valueOf(id)});
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) db.close();
        }
        return result;
    }

    /**
     * Handle opened by rawQuery, kept as a field so close can release it once the caller has
     * finished with the cursor.
     */
    SQLiteDatabase db;

    private Cursor rawQuery(String sql, String[] selectionArgs) {
        try {
            db = getWritableDatabase();
            return db.rawQuery(sql, selectionArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void close() {
        // Overrides the helper's close to release only this handle and clear it.
        if (db != null) db.close();
        db = null;
    }

    /**
     * content must be a JSON object string for getContent to return it.
     */
    public boolean add(int userid,  String content) {
        ContentValues values = new ContentValues();
        values.put(USERID, userid);
        values.put(CONTENT, content);
        synchronized (this) {
            return insert(values);
        }
    }
    public JSONArray getContent(int userId, int limit) {
        JSONArray ja = new JSONArray();
        synchronized (this) {
            // userId and limit are ints joined into the SQL; with limit 50 at most 50 of that
            // user's rows are read.
            Cursor cursor = rawQuery("select * from "+TB_NAME+" where userid="+userId + " limit " + limit, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int content_index = cursor.getColumnIndex(CONTENT);
                    String content = cursor.getString(content_index);
                    try {
                        // Blank content is skipped; a parse error stops reading the remaining rows
                        // but keeps the objects already added.
                        if (!content.trim().isEmpty())
                            ja.put(new JSONObject(content));
                        while (cursor.moveToNext()) {
                            content = cursor.getString(content_index);
                            if (!content.trim().isEmpty())
                                ja.put(new JSONObject(content));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    cursor.close();
                    close();
                }
                cursor.close();
            }
            close();
        }
        return ja;
    }
    public boolean deleteContent(int userId, int len) {
        boolean result = false;
        synchronized (this) {
            SQLiteDatabase db = null;
            try {
                db = this.getWritableDatabase();
                // The subquery picks the user's len rows with the smallest ids; the result is true
                // whenever the statement ran, even if no row matched.
                db.execSQL("delete from "+TB_NAME+" where id in (select id from "+TB_NAME+" where "+USERID+"="+userId+" order by id limit " + len + ")");
                result = true;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (db != null)
                    db.close();
            }
        }
        return result;
    }
    public  List<Integer> getUsers() {
        List<Integer> uids = new ArrayList<>();
        synchronized (this) {
            // group by yields each user id once.
            Cursor cursor = rawQuery("select "+USERID+" from "+TB_NAME+" group by "+USERID, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int index_uid = cursor.getColumnIndex(USERID);
                    uids.add(cursor.getInt(index_uid));
                    while (cursor.moveToNext()) {
                        uids.add(cursor.getInt(index_uid));
                    }
                    cursor.close();
                    close();
                }
                cursor.close();
            }
            close();
        }
        return uids;
    }
    public int getCount() {
        int count = 0;
        synchronized (this) {
            Cursor cursor = rawQuery("select * from "+TB_NAME, null);
            if (cursor != null) {
                // Counts by loading every row into the cursor and reading its row count.
                count = cursor.getCount();
                cursor.close();
            }
            close();
        }
        return count;
    }
}
