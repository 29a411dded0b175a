/*
 * Static helpers that sit between the facade and the database singleton and add rules when an
 * event is recorded. addDB drops empty ids and quick repeats, stores the time in seconds and maps
 * a user id of -1 to no user.
 */
package com.veldatix.libraryburiedpoint.utils;

import android.content.Context;
import android.text.TextUtils;

import com.veldatix.libraryburiedpoint.entity.BuriedPointEntity;

import java.util.List;

public class BuriedPointUtils {
    private static long lastTime;
    private static String currentEventId = "";
    public static void init(Context context) {
        DBManagerUtils.getInstanse().initDB(context);
    }
    //查询持久化事件
    protected static List<BuriedPointEntity> queryBuriedPoints() {
        return DBManagerUtils.getInstanse().queryPermanentEntities();
    }

    //删除持久化事件
    protected static void deleteBuriedPoints(List<BuriedPointEntity> entities) {
        DBManagerUtils.getInstanse().deletePermanentEntities(entities);
    }

    //添加持久化事件
    protected static void addDB(Long uid, String eventId) {
        if (TextUtils.isEmpty(eventId)) {
            return;
        }
        long currentTime = System.currentTimeMillis();
        // Debounce example: event "a" is stored at 1000 ms. A second "a" at 1200 ms is dropped,
        // and lastTime is not moved. A third "a" at 1350 ms is 350 ms after the stored one, so it
        // is kept.
        if (currentEventId.equals(eventId) && currentTime - lastTime < 300) {
            return;
        }
        // Milliseconds become whole seconds, so 1700000123456 ms is stored as 1700000123.
        long time = currentTime / 1000;
        if (uid == -1) {
            uid = null;
        }
        String extra = "";
        // A null key lets greenDAO assign a new row id, so each accepted event becomes a new row
        // instead of replacing an old one.
        BuriedPointEntity pointEntity = new BuriedPointEntity(null, uid, eventId, time, extra);
        DBManagerUtils.getInstanse().insertOrReplacePermanentEntities(pointEntity);
        currentEventId = eventId;
        lastTime = currentTime;
    }
}
