/*
 * Room's implementation of ReminderDAO over one RoomDatabase. Writes go through adapters or a
 * shared statement built once in the constructor. Reads acquire a query, bind its argument and
 * hand it to queryList, which turns rows into ReminderEntity objects and frees the cursor and
 * statement.
 */
package com.dorsafen.uk.jado.database;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

/**
 * Room DAO for the reminder table. Every write runs in its own transaction.
 */
@SuppressWarnings("unchecked")
public final class ReminderDAO_Impl implements ReminderDAO {
    private final RoomDatabase __db;

    /**
     * Reused for every insert; it binds an entity's four fields to the INSERT OR REPLACE below.
     */
    private final EntityInsertionAdapter<ReminderEntity> __insertionAdapterOfReminderEntity;

    private final EntityDeletionOrUpdateAdapter<ReminderEntity> __deletionAdapterOfReminderEntity;

    /**
     * One compiled DELETE statement, acquired and released around each clear.
     */
    private final SharedSQLiteStatement __preparedStmtOfDeleteReminderTable;

    public ReminderDAO_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfReminderEntity = new EntityInsertionAdapter<ReminderEntity>(__db) {
            @Override
            public String createQuery() {
                // OR REPLACE applies the DAO's REPLACE strategy: a row with an event_id already in
                // the table is overwritten.
                return "INSERT OR REPLACE INTO `reminder` (`event_id`,`event_title`,`start_time`,`created`) VALUES (?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, ReminderEntity value) {
                // Parameter positions are 1-based and follow the column list: event_id 1, title 2,
                // start_time 3, created 4.
                if (value.getEvent_id() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.getEvent_id());
                }
                if (value.getEvent_title() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getEvent_title());
                }
                stmt.bindLong(3, value.getStart_time());
                stmt.bindLong(4, value.getCreated());
            }
        };
        this.__deletionAdapterOfReminderEntity = new EntityDeletionOrUpdateAdapter<ReminderEntity>(__db) {
            @Override
            public String createQuery() {
                // Only the key is bound, so the other fields of the entity passed in do not affect
                // which row is deleted.
                return "DELETE FROM `reminder` WHERE `event_id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, ReminderEntity value) {
                if (value.getEvent_id() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.getEvent_id());
                }
            }
        };
        this.__preparedStmtOfDeleteReminderTable = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM reminder";
            }
        };
    }

    @Override
    public void insertReminderData(ReminderEntity reminderEntity) {
        // Blocking DAO calls must not run inside a suspending transaction, and this guard checks
        // that before anything else.
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __insertionAdapterOfReminderEntity.insert(reminderEntity);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void deleteReminder(ReminderEntity reminderEntity) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __deletionAdapterOfReminderEntity.handle(reminderEntity);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void deleteReminderTable() {
        __db.assertNotSuspendingTransaction();
        // Acquired before the transaction and released in the finally block after it ends, so the
        // statement is handed back even if the delete throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteReminderTable.acquire();
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteReminderTable.release(_stmt);
        }
    }

    @Override
    public List<ReminderEntity> getReminderByStartTime(long startTime) {
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM reminder WHERE start_time = ?", 1);
        _statement.bindLong(1, startTime);
        return queryList(_statement);
    }

    @Override
    public ReminderEntity getReminder(String eventId) {
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM reminder WHERE event_id = ?", 1);
        if (eventId == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, eventId);
        }
        final List<ReminderEntity> _result = queryList(_statement);
        // event_id is the primary key, so at most one row matches; an empty result gives null.
        return _result.isEmpty() ? null : _result.get(0);
    }

    @Override
    public List<ReminderEntity> getAllReminders() {
        // Takes no arguments, so the acquired query has zero bind slots.
        return queryList(RoomSQLiteQuery.acquire("SELECT * FROM reminder", 0));
    }

    /**
     * Runs the query, reads every row into an entity and releases the statement.
     */
    private List<ReminderEntity> queryList(RoomSQLiteQuery _statement) {
        __db.assertNotSuspendingTransaction();
        // Plain cursor: no copy of it is made and no cancellation signal is given.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // Each column index is looked up once by name, and this throws if the result lacks one
            // of the four columns.
            final int _cursorIndexOfEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "event_id");
            final int _cursorIndexOfEventTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "event_title");
            final int _cursorIndexOfStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "start_time");
            final int _cursorIndexOfCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "created");
            // The list is sized from the row count, so an empty table gives an empty list rather
            // than null.
            final List<ReminderEntity> _result = new ArrayList<ReminderEntity>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                // Strings are null-checked per row, while the two longs are read directly because
                // their columns are NOT NULL.
                final String _tmpEventId = _cursor.isNull(_cursorIndexOfEventId) ? null : _cursor.getString(_cursorIndexOfEventId);
                final String _tmpEventTitle = _cursor.isNull(_cursorIndexOfEventTitle) ? null : _cursor.getString(_cursorIndexOfEventTitle);
                _result.add(new ReminderEntity(_tmpEventId, _tmpEventTitle, _cursor.getLong(_cursorIndexOfStartTime), _cursor.getLong(_cursorIndexOfCreated)));
            }
            return _result;
        } finally {
            // Runs on success and on exception: the cursor is closed first, then the statement is
            // freed.
            _cursor.close();
            _statement.release();
        }
    }
}
