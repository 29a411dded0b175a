/*
 * Lazy singleton that owns the greenDAO helper, the writable SQLite database, the master and the
 * session for stored events. initDB must run first; until then mDaoSession is null and every
 * insert, query, delete or clearCache call throws NullPointerException. The insert and delete
 * helpers each run in a single transaction, and the query returns every stored row with no filter.
 */
package com.veldatix.libraryburiedpoint.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.veldatix.libraryburiedpoint.entity.BuriedPointEntity;
import com.veldatix.libraryburiedpoint.entity.DaoMaster;
import com.veldatix.libraryburiedpoint.entity.DaoSession;

import java.util.List;

/**
 * 描述：数据库工具指定类
 */

public class DBManagerUtils {

    private static DBManagerUtils dbManagerUtils;

    private DaoMaster.DevOpenHelper mHelper;

    private DaoMaster mDaoMaster;

    private DaoSession mDaoSession;

    private SQLiteDatabase db;

    private DBManagerUtils() {
    }

    protected static DBManagerUtils getInstanse() {
        if (dbManagerUtils == null)
            dbManagerUtils = new DBManagerUtils();
        return dbManagerUtils;
    }

    //初始化数据库
    private void setDatabase(Context context) {
        // The data lives in the database file "buriedpoint-db". greenDAO's DevOpenHelper drops and
        // recreates its tables on a schema upgrade, so pending events are lost then.
        mHelper = new DaoMaster.DevOpenHelper(context, "buriedpoint-db", null);
        // Opening the writable database here creates or upgrades the schema right away, at init
        // time.
        db = mHelper.getWritableDatabase();
        mDaoMaster = new DaoMaster(db);
        mDaoSession = mDaoMaster.newSession();
    }

    protected DaoSession getDaoSession() {
        return mDaoSession;
    }

    protected SQLiteDatabase getDb() {
        return db;
    }

    protected void initDB(Context context) {
        setDatabase(context);
    }

    protected void insertOrReplacePermanentEntities(BuriedPointEntity... entities) {
        mDaoSession.getBuriedPointEntityDao().insertOrReplaceInTx(entities);
    }

    protected void insertOrReplacePermanentEntities(List<BuriedPointEntity> entityList) {
        mDaoSession.getBuriedPointEntityDao().insertOrReplaceInTx(entityList);
    }

    protected List<BuriedPointEntity> queryPermanentEntities() {
        // Loads every row with no limit, so one upload round sends all pending events at once.
        return mDaoSession.getBuriedPointEntityDao().queryBuilder().list();
    }

    protected void deletePermanentEntities(List<BuriedPointEntity> entityList) {
        mDaoSession.getBuriedPointEntityDao().deleteInTx(entityList);
    }

    protected void clearCache() {
        // Clears only the in-memory identity cache; rows in the database are not touched.
        mDaoSession.clear();
    }
}
