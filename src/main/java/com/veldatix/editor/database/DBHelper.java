/*
 * Keeps two SQLite tables in one database file: cache maps a download url to a local file path,
 * and s8s_cache holds one record's content, images, audio url, time, platform and user id keyed by
 * s8s id. Public methods look a row up first and write only when none is found. Writes open and
 * close their own handle, while reads go through rawQuery, which parks its handle in the db field
 * for close() to release after the cursor is read; the read paths lock on this helper because they
 * share that field.
 */
package com.veldatix.editor.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.veldatix.editor.s8s.RecordData;
import com.veldatix.editor.tool.DDebug;

import java.io.File;

import org.json.JSONArray;

public class DBHelper extends SQLiteOpenHelper {
    private final static String DB_NAME = "s8s.db"; 
    final static String TB_NAME = "cache"; 
    final static String TB_S8SNAME = "s8s_cache";
    final static String ID = "id"; 
    final static String URL = "url"; 
    final static String PATH = "filename";
	//试卷内容
	final static String S8S_ID = "s8s_id";
	final static String S8S_CONTENT = "content"; 
	final static String S8S_IMAGES = "images"; 
	final static String S8S_MP3URL = "mp3_url"; 
	final static String S8S_PLARFORM = "platform"; 
	final static String S8S_USERID = "userid";
	final static String S8S_TIME = "timelenght"; 

	SQLiteDatabase db;

	public DBHelper(Context context) {     
        super(context, DB_NAME, null, 1);
    }

	@Override
	public void onCreate(SQLiteDatabase _db) {
		String createTB = String.format(
				"create table if not exists  %s(" +
				"%s integer primary key autoincrement, " +
				"%s text, "+
				"%s text )",
				TB_NAME, ID, URL, PATH);
		// Each table has its own try, so a failure on one still lets the other be created.
		try {
			_db.execSQL(createTB);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// 保存题卷信息
		String create_s8s = String.format(
				"create table if not exists  %s(" +
				"%s integer, " + 
				"%s text, " + 
				"%s integer, " + 
				"%s text, " + 
				"%s text, " + 
				"%s integer, " + 
				"%s integer )",
				TB_S8SNAME, S8S_ID, S8S_IMAGES, S8S_TIME, S8S_MP3URL, S8S_CONTENT,S8S_PLARFORM, S8S_USERID);
		try {
			_db.execSQL(create_s8s);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase _db, int oldVersion, int newVersion) {
		// Only cache is dropped; s8s_cache keeps its rows across an upgrade since onCreate uses
		// create if not exists.
		String dropTB = "DROP TABLE IF EXISTS cache";
		try {
			_db.execSQL(dropTB);
		} catch (Exception e) {
			e.printStackTrace();
		}
		onCreate(_db);
	}

	private void insert(ContentValues values) {
		SQLiteDatabase database = null;
		try {
			database = DBHelper.this.getWritableDatabase();
			database.insert(TB_NAME, null, values);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (database != null) {
				database.close();
			}
		}

	}

	private void delete(int id) {
		SQLiteDatabase database = null;
		try {
			database = DBHelper.this.getWritableDatabase();
			database.delete(TB_NAME, ID + "=?",
					new String[] { String.valueOf(id) });
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (database != null) {
				database.close();
			}
		}

	}

	/**
	 * The handle stays open in the db field because the returned cursor needs it; callers call
	 * close() after reading. Any error gives null.
	 */
	private Cursor rawQuery(String sql, String[] args) {
		Cursor cursor = null;
		try {
			db = DBHelper.this.getWritableDatabase();
			cursor = db.rawQuery(sql, args);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cursor;
	}

	/**
	 * Copies id and path from the first row with a matching url and returns true; otherwise
	 * returns false and leaves task unchanged. Cursor and handle are closed before each return.
	 */
	private boolean query(LoadTaskInfo task) {
		synchronized(this){
			Cursor cursor = rawQuery("select * from " + TB_NAME + " where "
					+ URL + "=?", new String[] { task.url });
			if (cursor == null) {
				close();
				return false;
			}

			if (cursor.moveToFirst()) {
				int id_index = cursor.getColumnIndex(ID);
				int path_index = cursor.getColumnIndex(PATH);
				task.id = cursor.getInt(id_index);
				task.path = cursor.getString(path_index);
				cursor.close();
				close();
				return true;
			}

			cursor.close();
			close();
			return false;
		}
	}
	
	private boolean queryUrlAndName(LoadTaskInfo task, String musicname) {
		synchronized(this){
			Cursor cursor = rawQuery("select * from " + TB_NAME + " where "
					+ URL + "=? ", new String[] { task.url});
			if (cursor == null) {
				close();
				return false;
			}

			if (cursor.moveToFirst()) {
				while (cursor.moveToNext()) {
					int id_index = cursor.getColumnIndex(ID);
					int path_index = cursor.getColumnIndex(PATH);
					task.id = cursor.getInt(id_index);
					task.path = cursor.getString(path_index);
					if(task.path.contains(musicname)) {
						cursor.close();
						close();
						return true;
					}
				}
			}

			cursor.close();
			close();
			return false;
		}
	}
	

	/**
	 * Reads the row back by url after inserting so task.id gets the autoincrement id SQLite
	 * assigned.
	 */
	private boolean add(LoadTaskInfo task) {
		ContentValues values = new ContentValues();
		values.put(URL, task.url);
		values.put(PATH, task.path);
		synchronized(this){
			insert(values);
		}
		return query(task);
	}

	private void delete(LoadTaskInfo task) {
		synchronized(this){
			delete(task.id);
		}
	}
	
	private void clearDb() {
		SQLiteDatabase database = null;
		try {
			database = DBHelper.this.getWritableDatabase();
			database.delete(TB_NAME, ID + ">?",
					new String[] { String.valueOf(0) });
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (database != null) {
				database.close();
			}
		}

	}

	@Override
	public void close() {
		if (db != null) {
			db.close();
		}
		db = null;
	}

	public String getLacolPath(String url) {
		LoadTaskInfo task = new LoadTaskInfo(url);
		if (this.query(task)) {
			File file = new File(task.path);
			if (file.exists()) {
				DDebug.debugError("gfs;ldfj;askhghgkjldf file exists = " + task.path);
				return "file://" + task.path;
			} else {
				this.delete(task);
				return null;
			}
		}
		return null;
	}

	/**
	 * An existing row for the url keeps its old path.
	 */
	public void addFinishFile(String url, String path) {
		LoadTaskInfo task = new LoadTaskInfo(url);
		if (!this.query(task)) {
			task.path = path;
			this.add(task);
		}
		DDebug.debugError("gfs;ldfj;askhghgkjldf addFinishFile " + url);
	}
	
	/**
	 * Returns null when no row has this id.
	 */
	public RecordData getLacolS8sdata(int s8sid) {
		RecordData mS8sData = new RecordData();
		mS8sData.setS8sId(s8sid);
		if(queryS8sdata(mS8sData)) {
			return mS8sData;
		} else {
			return null;
		}
	}
	
	/**
	 * When a row exists the lookup copies the stored values into mRecordData, overwriting the
	 * caller's fields, and nothing is inserted.
	 */
	public void addLacolS8sdata(RecordData mRecordData) {
		if(!queryS8sdata(mRecordData)) {
			addS8sdata(mRecordData);
		}
	}
	
	private boolean queryS8sdata(RecordData mtask) {
		synchronized(this) {
			Cursor cursor = rawQuery("select * from " + TB_S8SNAME + " where " + S8S_ID + "=?", new String[] { ""+mtask.getS8sId()});
			if (cursor == null) {
				close();
				return false;
			}
			if (cursor.moveToFirst()) {
				int images_index = cursor.getColumnIndex(S8S_IMAGES);
				int time_index = cursor.getColumnIndex(S8S_TIME);
				int mp3_index = cursor.getColumnIndex(S8S_MP3URL);
				int content_index = cursor.getColumnIndex(S8S_CONTENT);
				int platform_index = cursor.getColumnIndex(S8S_PLARFORM);
				int userid_index = cursor.getColumnIndex(S8S_USERID);
				// A null or malformed images string is ignored, leaving images as RecordData had
				// it; the other columns are still read.
				try {
					mtask.setImages(new JSONArray(cursor.getString(images_index)));
				} catch (Exception e) {
				}
				mtask.setTime(cursor.getInt(time_index));
				mtask.setMp3(cursor.getString(mp3_index));
				mtask.setContent(cursor.getString(content_index));
				mtask.setPlatform(cursor.getInt(platform_index));
				mtask.setUserid(cursor.getInt(userid_index));
				cursor.close();
				close();
				return true;
			}
			cursor.close();
			close();
			return false;
		}
	}
	
	private void addS8sdata(RecordData mtask) {
		ContentValues values = new ContentValues();
		values.put(S8S_ID, mtask.getS8sId());
		values.put(S8S_CONTENT, mtask.getContent());
		// images is stored as the JSON array's text so queryS8sdata can rebuild it with new
		// JSONArray.
		values.put(S8S_IMAGES, mtask.getImages().toString());
		values.put(S8S_MP3URL, mtask.getMp3());
		values.put(S8S_PLARFORM, mtask.getPlatform());
		values.put(S8S_TIME, mtask.getTime());
		values.put(S8S_USERID, mtask.getUserid());
		synchronized(this){
			SQLiteDatabase database = null;
			try {
				database = DBHelper.this.getWritableDatabase();
				database.insert(TB_S8SNAME, null, values);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (database != null) {
					database.close();
				}
			}
		}

	}
	
	

}
