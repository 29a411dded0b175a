/*
 * Plain row of one stored event point, read and written by BuriedPointEntityDao: an auto-assigned
 * id, an optional userId, the event id, its time, and free-text extra.
 */
package com.veldatix.libraryburiedpoint.entity;

/**
 * One stored event point: who (userId, may be null), which event and when (seconds).
 */
public class BuriedPointEntity {
    /**
     * Null until the entity is inserted; the DAO then sets it from the new row id.
     */
    private Long id;
    private Long userId;
    private String eventId;
    /**
     * Primitive, so it always has a value, matching the NOT NULL column.
     */
    private long eventTime;
    private String extra;

    public BuriedPointEntity(Long id, Long userId, String eventId, long eventTime, String extra) {
        this.id = id;
        this.userId = userId;
        this.eventId = eventId;
        this.eventTime = eventTime;
        this.extra = extra;
    }

    public BuriedPointEntity() {
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getUserId() {
        return this.userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getEventId() {
        return this.eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public long getEventTime() {
        return this.eventTime;
    }

    public void setEventTime(long eventTime) {
        this.eventTime = eventTime;
    }

    public String getExtra() {
        return this.extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }
}
