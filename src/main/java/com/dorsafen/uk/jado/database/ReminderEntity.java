/*
 * A Room entity that maps one reminder to a row of the reminder table, keyed by its event id.
 */
package com.dorsafen.uk.jado.database;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * One reminder set on a TV: the event, its title, its start time and when the reminder was made.
 */
@Entity(tableName = "reminder")
public class ReminderEntity {
    /**
     * The key that makes a second reminder for the same event replace the first.
     */
    @PrimaryKey
    @NonNull
    @ColumnInfo(name = "event_id")
    private String event_id;

    @ColumnInfo(name = "event_title")
    private String event_title;

    @ColumnInfo(name = "start_time")
    private long start_time;

    @ColumnInfo(name = "created")
    private long created;

    /**
     * Room uses this constructor both to build rows read back from the table and when callers
     * create new reminders.
     */
    public ReminderEntity(@NonNull String eventId, String title, long startTime, long created) {
        this.event_id = eventId;
        this.event_title = title;
        this.start_time = startTime;
        this.created = created;
    }

    @NonNull
    public String getEvent_id() {
        return event_id;
    }

    public String getEvent_title() {
        return event_title;
    }

    public long getStart_time() {
        return start_time;
    }

    public long getCreated() {
        return created;
    }
}
