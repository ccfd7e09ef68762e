/*
 * Room DAO for reminders: insert or replace by event, look up by start time, by event or all, and
 * delete one or every row.
 */
package com.dorsafen.uk.jado.database;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

/**
 * Room DAO for the reminder table.
 */
@Dao
public interface ReminderDAO {
    /**
     * Setting a reminder again for the same event replaces its row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertReminderData(ReminderEntity reminderEntity);

    /**
     * An exact match on start_time, so it returns every reminder with that start and an empty list
     * when none has it.
     */
    @Query("SELECT * FROM reminder WHERE start_time = :startTime")
    List<ReminderEntity> getReminderByStartTime(long startTime);

    @Query("SELECT * FROM reminder WHERE event_id = :eventId")
    ReminderEntity getReminder(String eventId);

    @Query("SELECT * FROM reminder")
    List<ReminderEntity> getAllReminders();

    /**
     * The row to remove is matched by its event_id alone.
     */
    @Delete
    void deleteReminder(ReminderEntity reminderEntity);

    /**
     * Empties the table but leaves it in place.
     */
    @Query("DELETE FROM reminder")
    void deleteReminderTable();
}
