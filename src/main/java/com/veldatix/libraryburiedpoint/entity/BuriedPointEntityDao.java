/*
 * Maps BuriedPointEntity onto the BURIED_POINT_ENTITY SQLite table for greenDAO. Properties gives
 * each field a column position and name. The bindValues methods write an entity's fields into a
 * statement in that order, and the readEntity methods read a cursor row back at the same
 * positions. DaoMaster calls createTable and dropTable when the schema is built or rebuilt. The
 * key is the Long _id column, which updateKeyAfterInsert copies back into the entity after an
 * insert.
 */
package com.veldatix.libraryburiedpoint.entity;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "BURIED_POINT_ENTITY", in the shape greenDAO's generator gives it.
 */
public class BuriedPointEntityDao extends AbstractDao<BuriedPointEntity, Long> {

    public static final String TABLENAME = "BURIED_POINT_ENTITY";

    /**
     * Properties of entity BuriedPointEntity; read by DaoConfig.
     */
    public static class Properties {
        /**
         * The first argument is the column position: cursor offset + ordinal, and bind index
         * ordinal + 1. Id is the primary key, stored as "_id".
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property UserId = new Property(1, Long.class, "userId", false, "USER_ID");
        public final static Property EventId = new Property(2, String.class, "eventId", false, "EVENT_ID");
        /**
         * long.class rather than Long, matching the primitive field and the NOT NULL EVENT_TIME
         * column.
         */
        public final static Property EventTime = new Property(3, long.class, "eventTime", false, "EVENT_TIME");
        public final static Property Extra = new Property(4, String.class, "extra", false, "EXTRA");
    }

    public BuriedPointEntityDao(DaoConfig config) {
        super(config);
    }

    public BuriedPointEntityDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With IF NOT EXISTS the statement does nothing when the table is already there; without
        // it SQLite raises an error.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // AUTOINCREMENT lets SQLite assign _id when an entity with a null id is inserted, and
        // never reuse the id of a deleted row.
        db.execSQL("CREATE TABLE " + constraint + "\"BURIED_POINT_ENTITY\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," +
                "\"USER_ID\" INTEGER," +
                "\"EVENT_ID\" TEXT," +
                "\"EVENT_TIME\" INTEGER NOT NULL ," +
                "\"EXTRA\" TEXT);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"BURIED_POINT_ENTITY\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, BuriedPointEntity entity) {
        // Statements are reused, and null fields are skipped below; without clearing, a skipped
        // column would keep the previous entity's value.
        stmt.clearBindings();
        // Bind indexes are 1-based, so column 0 (_id) binds at 1 and EXTRA at 5.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        Long userId = entity.getUserId();
        if (userId != null) {
            stmt.bindLong(2, userId);
        }
        String eventId = entity.getEventId();
        if (eventId != null) {
            stmt.bindString(3, eventId);
        }
        // No null check, since eventTime is a primitive.
        stmt.bindLong(4, entity.getEventTime());
        String extra = entity.getExtra();
        if (extra != null) {
            stmt.bindString(5, extra);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, BuriedPointEntity entity) {
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        Long userId = entity.getUserId();
        if (userId != null) {
            stmt.bindLong(2, userId);
        }
        String eventId = entity.getEventId();
        if (eventId != null) {
            stmt.bindString(3, eventId);
        }
        stmt.bindLong(4, entity.getEventTime());
        String extra = entity.getExtra();
        if (extra != null) {
            stmt.bindString(5, extra);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is the cursor column where this entity's columns begin; the key is its first
        // column.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public BuriedPointEntity readEntity(Cursor cursor, int offset) {
        // Columns are read in Properties order. eventTime has no isNull check because its column
        // is NOT NULL.
        return new BuriedPointEntity(
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // userId
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // eventId
                cursor.getLong(offset + 3), // eventTime
                cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4) // extra
        );
    }

    @Override
    public void readEntity(Cursor cursor, BuriedPointEntity entity, int offset) {
        // Refills an existing entity in place instead of creating a new one.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUserId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setEventId(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setEventTime(cursor.getLong(offset + 3));
        entity.setExtra(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
    }

    @Override
    protected final Long updateKeyAfterInsert(BuriedPointEntity entity, long rowId) {
        // Copies the row id SQLite assigned into the entity, so later updates and deletes find the
        // row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(BuriedPointEntity entity) {
        return entity != null ? entity.getId() : null;
    }

    @Override
    public boolean hasKey(BuriedPointEntity entity) {
        // False until an insert has set the id.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
}
