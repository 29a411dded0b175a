/*
 * Keeps a SQLite table of image records, one row per URL, and lets a caller step through the
 * records it loaded in their original order. setData parses a JSON array into records numbered 0,
 * 1, 2… by array position and writes each one. It then starts a background sweep of rows and cache
 * files older than 30 days. Each instance tags the rows it writes with its own hash, and every
 * list and navigation query filters on that tag. currIndex holds the position that getFirstImg,
 * getFirstImgById, getNextImg and getPrevImg move and the two preGet methods only read.
 */
package com.veldatix.libs.http;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImgManager {

    /**
     * cid of the record last returned by a moving navigation call; it is 0 until one succeeds, so
     * calling getNextImg first looks for rows after cid 0.
     */
    private int currIndex;
    private Context mContext;
    /**
     * Joins this object's hashCode and its creation time in milliseconds with an underscore, so
     * managers made at different moments get different tags. A row carries the tag of whichever
     * manager last wrote it.
     */
    public final String hash = String.valueOf(hashCode()) + "_" + System.currentTimeMillis();
    /**
     * Opens the single table of image rows; each ImgManager method builds a fresh helper and
     * closes the database in its own finally block, so no connection is shared between calls.
     */
    public class ImgCacheDBHelper extends SQLiteOpenHelper {

        public ImgCacheDBHelper(Context context) {
            super(context, DB_NAME, null, version);
        }
        @Override
        public void onCreate(SQLiteDatabase db) {
            // url is the primary key, so both REPLACE statements are keyed on url, while cid is
            // not unique. update_tm is not in either REPLACE column list, and REPLACE deletes and
            // reinserts, so every write resets it to the current UTC time that the 30-day sweep
            // compares against.
            db.execSQL("create table " + TABLE_NAME + "( " +
                    "cid         INTEGER," +
                    "id          VARCHAR NOT NULL," +
                    "url         VARCHAR NOT NULL PRIMARY KEY," +
                    "file_name   VARCHAR NOT NULL DEFAULT ''," +
                    "upload_file_name   VARCHAR NOT NULL DEFAULT ''," +
                    "degree      INTEGER DEFAULT 0," +
                    "flag        INTEGER DEFAULT 0," +
                    "hash        VARCHAR NOT NULL," +
                    "update_tm   TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP " +
                    ");");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // An upgrade drops every cached row instead of migrating; files on disk are not
            // touched here.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + ";");
            onCreate(db);
        }

    }

    public ImgManager(Context ctx){
        mContext = ctx;
    }

    /**
     * Expects arr to be a JSON array of objects; each object becomes one row tagged with this
     * manager's hash.
     */
    public void setData(String arr){

        try {
            JSONArray data = new JSONArray(arr);
            for(int i = 0; i < data.length(); i++){
                ImgInfo info = new ImgInfo(mContext, data.getJSONObject(i));
                // Overrides any cid read from the object with the array position, so three objects
                // get cid 0, 1 and 2, the order getNextImg and getPrevImg walk.
                info.cid = i;
                Debug.i("hash=" + hash);
                // false makes an existing row with the same url keep its stored file names instead
                // of the new object's.
                insertOrReplaceItem(info,false);
            }
        } catch (JSONException e) {
            // A malformed element ends the loop; rows written before it stay in the table.
            e.printStackTrace();
        }

        // Sits after the try, so the sweep starts even when parsing failed; the caller does not
        // wait for it.
        new Thread(){
            public void run(){
                clearOldCache();
            }
        }.start();
    }


    public void clearOldCache(){
        SQLiteDatabase db = null;
        try {
            ImgCacheDBHelper helper = new ImgCacheDBHelper(mContext);
            db = helper.getWritableDatabase();
            // Reads expired rows before deleting them so their file paths are still known.
            Cursor cur = db.rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE update_tm<datetime('now','-30 days');", null);
            while(cur.moveToNext()){
                JSONObject res = new JSONObject();
                for(int i = 0; i < cur.getColumnCount(); i++){
                    // Every column is copied as a string keyed by its column name, the form
                    // ImgInfo is built from here and in every lookup below.
                    res.put(cur.getColumnName(i), cur.getString(i));
                }
                ImgInfo info = new ImgInfo(mContext, res);
                Debug.i(info.toJSON().toString(2));
                File cacheFile = new File(info.fileName);
                if(cacheFile.exists()){
                    Debug.i("delete file " + info.fileName);
                    cacheFile.delete();
                }
                File uploadcacheFile = new File(info.uploadFilename);
                if(uploadcacheFile.exists()){
                    Debug.i("delete uploadFile " + info.uploadFilename);
                    uploadcacheFile.delete();
                }
            }
            cur.close();
            // Uses the same cutoff as the select, removing exactly the rows whose files were just
            // handled unless a write lands in between.
            db.execSQL("DELETE FROM " + TABLE_NAME + " WHERE update_tm<datetime('now','-30 days');");

            //delete other cache files
            File dir = mContext.getExternalCacheDir();
            if(dir == null){
                // Falls back to internal cache when external storage is unavailable, which
                // getExternalCacheDir reports as null.
                dir = mContext.getCacheDir();
            }
            File[] cacheDirs = dir.listFiles();
            // 30*24*60*60*1000 is 2,592,000,000, larger than the int maximum 2,147,483,647; the
            // 30L literal keeps the product in long arithmetic.
            long dateTime = System.currentTimeMillis() - 30L*24*60*60*1000;
            for(int i = 0; i < cacheDirs.length; i++){
                File file = cacheDirs[i];
                // Checks only top-level entries of the cache directory; File.delete fails on a
                // non-empty directory, so such directories stay.
                if(file.lastModified() < dateTime){
                    Debug.i("delete other file " + file.getPath());
                    file.delete();
                }
            }


        } catch (Exception e) {
            // Any failure ends the sweep where it is; the finally still closes the database.
            e.printStackTrace();
        }finally{
            if(db != null){
                db.close();
            }
        }

    }

    /**
     * Returns a row of this manager with flag 1 and makes its cid the current position. With no
     * ORDER BY, which of several flag 1 rows comes back is left to SQLite. Returns null when none
     * exists or on error, leaving currIndex unchanged.
     */
    public ImgInfo getFirstImg(){
        SQLiteDatabase db = null;
        try {
            ImgCacheDBHelper helper = new ImgCacheDBHelper(mContext);
            db = helper.getWritableDatabase();
            // The anonymous list is turned into the String[] of bind arguments that rawQuery
            // takes.
            Cursor cur = db.rawQuery("select * from " + TABLE_NAME + " WHERE hash=? and flag=? limit 1;", new ArrayList<String>(){{add(hash);add("1");}}.toArray(new String[]{}));
            if(cur.moveToFirst()){
                JSONObject res = new JSONObject();
                for(int i = 0; i < cur.getColumnCount(); i++){
                    res.put(cur.getColumnName(i), cur.getString(i));
                }
                ImgInfo info = new ImgInfo(mContext, res);
                currIndex = cur.getInt(cur.getColumnIndex("cid"));
                cur.close();
                return info;
            }
            cur.close();
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }finally{
            if(db != null){
                db.close();
            }
        }
    }

    /**
     * Starts from the row with the smallest id instead of a flag 1 row and does not skip flag 2.
     * id is VARCHAR, so ordering is textual: "10" sorts before "9".
     */
    public ImgInfo getFirstImgById(){
        SQLiteDatabase db = null;
        try {
            ImgCacheDBHelper helper = new ImgCacheDBHelper(mContext);
            db = helper.getWritableDatabase();
            Cursor cur = db.rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE hash=? ORDER BY id LIMIT 1;", new ArrayList<String>(){{add(hash);}}.toArray(new String[]{}));
            if(cur.moveToFirst()){
                JSONObject res = new JSONObject();
                for(int i = 0; i < cur.getColumnCount(); i++){
                    res.put(cur.getColumnName(i), cur.getString(i));
                }
                ImgInfo info = new ImgInfo(mContext, res);
                currIndex = cur.getInt(cur.getColumnIndex("cid"));
                cur.close();
                return info;
            }
            cur.close();
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }finally{
            if(db != null){
                db.close();
            }
        }
    }

    /**
     * Moves to the nearest following cid that is not flag 2. With currIndex 0, where cid 1 has
     * flag 2 and cid 2 has flag 0, it returns cid 2 and sets currIndex to 2. At the end it returns
     * null and the position stays.
     */
    public ImgInfo getNextImg(){
        SQLiteDatabase db = null;
        try {
            ImgCacheDBHelper helper = new ImgCacheDBHelper(mContext);
            db = helper.getWritableDatabase();
            // currIndex and "2" are bound as strings, but comparing them with the INTEGER cid and
            // flag columns makes SQLite apply numeric affinity, so "10" compares as 10, not as
            // text.
            Cursor cur = db.rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE hash=? AND cid>? AND flag!=? ORDER BY cid ASC LIMIT 1;", new ArrayList<String>(){{add(hash);add(""+currIndex);add("2");}}.toArray(new String[]{}));
            if(cur.moveToFirst()){
                JSONObject res = new JSONObject();
                for(int i = 0; i < cur.getColumnCount(); i++){
                    res.put(cur.getColumnName(i), cur.getString(i));
                }
                ImgInfo info = new ImgInfo(mContext, res);
                currIndex = cur.getInt(cur.getColumnIndex("cid"));
                cur.close();
                return info;
            }
            cur.close();
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }finally{
            if(db != null){
                db.close();
            }
        }
    }

    /**
     * Same query as getPrevImg but never updates currIndex, so a caller can look at the previous
     * record without moving.
     */
    public ImgInfo preGetPrevImg(){
        SQLiteDatabase db = null;
        try {
            ImgCacheDBHelper helper = new ImgCacheDBHelper(mContext);
            db = helper.getWritableDatabase();
            Cursor cur = db.rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE hash=? AND cid<? AND flag!=? ORDER BY cid DESC LIMIT 1;", new ArrayList<String>(){{add(hash);add(""+currIndex);add("2");}}.toArray(new String[]{}));
            if(cur.moveToFirst()){
                JSONObject res = new JSONObject();
                for(int i = 0; i < cur.getColumnCount(); i++){
                    res.put(cur.getColumnName(i), cur.getString(i));
                }
                ImgInfo info = new ImgInfo(mContext, res);
                cur.close();
                return info;
            }
            cur.close();
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }finally{
            if(db != null){
                db.close();
            }
        }
    }

    /**
     * Same query as getNextImg without moving currIndex; calling it and then getNextImg returns
     * the same row twice.
     */
    public ImgInfo preGetNextImg(){
        SQLiteDatabase db = null;
        try {
            ImgCacheDBHelper helper = new ImgCacheDBHelper(mContext);
            db = helper.getWritableDatabase();
            Cursor cur = db.rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE hash=? AND cid>? AND flag!=? ORDER BY cid ASC LIMIT 1;", new ArrayList<String>(){{add(hash);add(""+currIndex);add("2");}}.toArray(new String[]{}));
            if(cur.moveToFirst()){
                JSONObject res = new JSONObject();
                for(int i = 0; i < cur.getColumnCount(); i++){
                    res.put(cur.getColumnName(i), cur.getString(i));
                }
                ImgInfo info = new ImgInfo(mContext, res);
                cur.close();
                return info;
            }
            cur.close();
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }finally{
            if(db != null){
                db.close();
            }
        }
    }


    /**
     * Mirror of getNextImg: with currIndex 2 and cid 1 at flag 2, it returns cid 0 and sets
     * currIndex to 0, or null with no move when nothing earlier remains.
     */
    public ImgInfo getPrevImg(){
        SQLiteDatabase db = null;
        try {
            ImgCacheDBHelper helper = new ImgCacheDBHelper(mContext);
            db = helper.getWritableDatabase();
            Cursor cur = db.rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE hash=? AND cid<? AND flag!=? ORDER BY cid DESC LIMIT 1;", new ArrayList<String>(){{add(hash);add(""+currIndex);add("2");}}.toArray(new String[]{}));
            if(cur.moveToFirst()){
                JSONObject res = new JSONObject();
                for(int i = 0; i < cur.getColumnCount(); i++){
                    res.put(cur.getColumnName(i), cur.getString(i));
                }
                ImgInfo info = new ImgInfo(mContext, res);
                currIndex = cur.getInt(cur.getColumnIndex("cid"));
                cur.close();
                return info;
            }
            cur.close();
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }finally{
            if(db != null){
                db.close();
            }
        }
    }

    /**
     * Looks up by url with no hash filter, so it can return a row written by another manager; url
     * is the key, so there is at most one match.
     */
    public ImgInfo getItem(String url){
        SQLiteDatabase db = null;
        try {
            ImgCacheDBHelper helper = new ImgCacheDBHelper(mContext);
            db = helper.getWritableDatabase();
            Cursor cur = db.rawQuery("select * from " + TABLE_NAME + " WHERE url=?;", new ArrayList<String>(){{add(url);}}.toArray(new String[]{}));
            if(cur.moveToFirst()){
                JSONObject res = new JSONObject();
                for(int i = 0; i < cur.getColumnCount(); i++){
                    res.put(cur.getColumnName(i), cur.getString(i));
                }
                ImgInfo info = new ImgInfo(mContext, res);
                cur.close();
                return info;
            }
            cur.close();
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }finally{
            if(db != null){
                db.close();
            }
        }
    }

    /**
     * file_name is not unique, and unset rows hold the default '', so only the first match in
     * SQLite's order is returned.
     */
    public ImgInfo getItemByFileName(String filename){
        SQLiteDatabase db = null;
        try {
            ImgCacheDBHelper helper = new ImgCacheDBHelper(mContext);
            db = helper.getWritableDatabase();
            Cursor cur = db.rawQuery("select * from " + TABLE_NAME + " WHERE file_name=?;", new ArrayList<String>(){{add(filename);}}.toArray(new String[]{}));
            if(cur.moveToFirst()){
                JSONObject res = new JSONObject();
                for(int i = 0; i < cur.getColumnCount(); i++){
                    res.put(cur.getColumnName(i), cur.getString(i));
                }
                ImgInfo info = new ImgInfo(mContext, res);
                cur.close();
                return info;
            }
            cur.close();
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }finally{
            if(db != null){
                db.close();
            }
        }
    }


    /**
     * Same single-row lookup as getItemByFileName, on the upload_file_name column.
     */
    public ImgInfo getItemByUploadFileName(String filename){
        SQLiteDatabase db = null;
        try {
            ImgCacheDBHelper helper = new ImgCacheDBHelper(mContext);
            db = helper.getWritableDatabase();
            Cursor cur = db.rawQuery("select * from " + TABLE_NAME + " WHERE upload_file_name=?;", new ArrayList<String>(){{add(filename);}}.toArray(new String[]{}));
            if(cur.moveToFirst()){
                JSONObject res = new JSONObject();
                for(int i = 0; i < cur.getColumnCount(); i++){
                    res.put(cur.getColumnName(i), cur.getString(i));
                }
                ImgInfo info = new ImgInfo(mContext, res);
                cur.close();
                return info;
            }
            cur.close();
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }finally{
            if(db != null){
                db.close();
            }
        }
    }

    /**
     * Returns every row tagged with this manager's hash in cid order, with no filter on flag or
     * degree.
     */
    public ArrayList<ImgInfo> getRotatedItems(){
        ArrayList<ImgInfo> result = new ArrayList<>();
        SQLiteDatabase db = null;
        try {
            ImgCacheDBHelper helper = new ImgCacheDBHelper(mContext);
            db = helper.getWritableDatabase();
            Cursor cur = db.rawQuery("select * from " + TABLE_NAME + " WHERE hash=? ORDER BY cid ASC;", new ArrayList<String>(){{add(hash);}}.toArray(new String[]{}));
            while(cur.moveToNext()){
                JSONObject res = new JSONObject();
                for(int i = 0; i < cur.getColumnCount(); i++){
                    res.put(cur.getColumnName(i), cur.getString(i));
                }
                ImgInfo info = new ImgInfo(mContext, res);
                result.add(info);
            }
            cur.close();
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }finally{
            if(db != null){
                db.close();
            }
        }
        // Reached only after an exception, returning whatever rows were added before it.
        return result;
    }

    /**
     * Lists all of this manager's rows in cid order, flag 2 rows included; on error, the rows read
     * so far.
     */
    public ArrayList<ImgInfo> getAllItems(){
        ArrayList<ImgInfo> result = new ArrayList<>();
        SQLiteDatabase db = null;
        try {
            ImgCacheDBHelper helper = new ImgCacheDBHelper(mContext);
            db = helper.getWritableDatabase();
            Cursor cur = db.rawQuery("select * from " + TABLE_NAME + " WHERE hash=? ORDER BY cid ASC;", new ArrayList<String>(){{add(hash);}}.toArray(new String[]{}));
            while(cur.moveToNext()){
                JSONObject res = new JSONObject();
                for(int i = 0; i < cur.getColumnCount(); i++){
                    res.put(cur.getColumnName(i), cur.getString(i));
                }
                ImgInfo info = new ImgInfo(mContext, res);
                result.add(info);
            }
            cur.close();
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }finally{
            if(db != null){
                db.close();
            }
        }
        return result;
    }

    /**
     * Reports only this manager's rows with flag 2 or 3, each as an object of three string values
     * such as {"id":"7","url":"…","flag":"3"}, in cid order.
     */
    public JSONArray getChangedItems(){
        JSONArray result = new JSONArray();
        Debug.i("hash=" + hash);
        SQLiteDatabase db = null;
        try {
            ImgCacheDBHelper helper = new ImgCacheDBHelper(mContext);
            db = helper.getWritableDatabase();
            Cursor cur = db.rawQuery("select id,url,flag from "+TABLE_NAME+" WHERE hash=? and (flag=3 or flag=2) ORDER BY cid ASC;", new ArrayList<String>(){{add(hash);}}.toArray(new String[]{}));
            while(cur.moveToNext()){
                JSONObject res = new JSONObject();
                for(int i = 0; i < cur.getColumnCount(); i++){
                    res.put(cur.getColumnName(i), cur.getString(i));
                }
                result.put(res);
            }
            cur.close();
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }finally{
            if(db != null){
                db.close();
            }
        }
        return result;
    }

    /**
     * Keeps the row and writes the caller's ImgInfo as given, including its flag and its own file
     * names; unlike insertOrReplaceItem, stored file names are not carried over.
     */
    public void markDeleteItem(ImgInfo info){
        SQLiteDatabase db = null;
        try {
            ImgCacheDBHelper helper = new ImgCacheDBHelper(mContext);
            db = helper.getWritableDatabase();
            ArrayList<String> arrValues = new ArrayList<String>(){{
                add(""+info.cid);
                add(info.id);
                add(info.url);
                add(info.fileName);
                add(info.uploadFilename);
                add(info.flag+"");
                add(info.degree+"");
                add(hash);
            }};
            // Keeps this manager's hash, so getChangedItems reports the row with its flag; the
            // navigation queries skip it once its flag is 2.
            String strSql = "REPLACE INTO " + TABLE_NAME + " (cid,id,url,file_name,upload_file_name,flag,degree,hash) VALUES (?,?,?,?,?,?,?,?)";
            db.execSQL(strSql,arrValues.toArray(new String[]{}));
        } catch (Exception e) {
            e.printStackTrace();
        }finally{
            if(db != null){
                db.close();
            }
        }
    }

    /**
     * Removes the row for this url whichever manager tagged it; the cached files on disk are left
     * in place.
     */
    public void deleteItem(ImgInfo info){
        SQLiteDatabase db = null;
        try {
            ImgCacheDBHelper helper = new ImgCacheDBHelper(mContext);
            db = helper.getWritableDatabase();
            String strSql = "DELETE FROM " + TABLE_NAME + " WHERE url=?";
            ArrayList<String> arrValues = new ArrayList<String>(){{
                add(""+info.url);
            }};
            db.execSQL(strSql,arrValues.toArray(new String[]{}));
        } catch (Exception e) {
            e.printStackTrace();
        }finally{
            if(db != null){
                db.close();
            }
        }
    }

    /**
     * Writes one row keyed by url and tags it with this manager's hash. When isRotated is false
     * and the url is already stored, the stored file names win over the ones in info. When
     * isRotated is true or the url is new, info's names are written.
     */
    public void insertOrReplaceItem(ImgInfo info, boolean isRotated){
        SQLiteDatabase db = null;
        try {
            ImgCacheDBHelper helper = new ImgCacheDBHelper(mContext);
            db = helper.getWritableDatabase();
            // getItem opens and closes its own connection and ignores the hash, so names are
            // carried over even from a row another manager wrote.
            ImgInfo beforeItem = getItem(info.url);
            ArrayList<String> arrValues = new ArrayList<String>(){{
                add(""+info.cid);
                add(info.id);
                add(info.url);
                if(!isRotated && beforeItem != null){
                    add(beforeItem.fileName);
                    add(beforeItem.uploadFilename);
                } else {
                    add(info.fileName);
                    add(info.uploadFilename);
                }
                add(info.flag+"");
                add(info.degree+"");
                // Re-tags an existing row to this manager, so it leaves the other manager's lists
                // and navigation.
                add(hash);
            }};
            String strSql = "REPLACE INTO " + TABLE_NAME + " (cid,id,url,file_name,upload_file_name,flag,degree,hash) VALUES (?,?,?,?,?,?,?,?)";
            // The replace also resets update_tm, restarting the row's 30-day expiry.
            db.execSQL(strSql,arrValues.toArray(new String[]{}));
        } catch (Exception e) {
            e.printStackTrace();
        }finally{
            if(db != null){
                db.close();
            }
        }
    }

    private static final String DB_NAME = "imgcache.db";
    private static final String TABLE_NAME = "tbl1";
    /**
     * Raising this value makes the helper run onUpgrade, which drops all stored rows.
     */
    private static final int version = 1;

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

}
