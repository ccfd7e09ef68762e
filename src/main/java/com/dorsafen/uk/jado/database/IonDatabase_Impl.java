/*
 * Room's implementation of IonDatabase. It builds the SQLite open helper that creates, checks and
 * opens the reminder table, tracks changes to that table, and hands out one shared ReminderDAO.
 * createOpenHelper wires a RoomOpenHelper delegate whose callbacks Room runs when the file is
 * created, opened, migrated or validated. clearAllTables and the DAO work through this same
 * database object.
 */
package com.dorsafen.uk.jado.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Room implementation of IonDatabase at schema version 1: the reminder table and its DAO.
 */
@SuppressWarnings("unchecked")
public final class IonDatabase_Impl extends IonDatabase {
    private volatile ReminderDAO _reminderDAO;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // The delegate's version 1 must match the @Database version; a file stored at another
        // version goes through Room's migration path instead of these create callbacks.
        final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                // event_id is the primary key and must be set; the title may be null, and both
                // longs are NOT NULL.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `reminder` (`event_id` TEXT NOT NULL, `event_title` TEXT, `start_time` INTEGER NOT NULL, `created` INTEGER NOT NULL, PRIMARY KEY(`event_id`))");
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // Records the schema's identity hash so that Room can check, on later opens, that
                // the file was made for this schema.
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'c945cc8a4e651c219db975475e82aef8')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                // Dropping the table, then notifying each registered callback, is how a
                // destructive migration leaves the file before createAllTables runs again.
                _db.execSQL("DROP TABLE IF EXISTS `reminder`");
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onDestructiveMigration(_db);
                    }
                }
            }

            @Override
            public void onCreate(SupportSQLiteDatabase _db) {
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onCreate(_db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                // The open database is stored before the invalidation tracker starts, since the
                // tracker works on it.
                mDatabase = _db;
                internalInitInvalidationTracker(_db);
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onOpen(_db);
                    }
                }
            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase _db) {
                DBUtil.dropFtsSyncTriggers(_db);
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase _db) {
            }

            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
                final HashMap<String, TableInfo.Column> _columnsReminder = new HashMap<String, TableInfo.Column>(4);
                // The fourth argument is the column's position in the primary key: 1 for event_id,
                // 0 for every column outside it.
                _columnsReminder.put("event_id", new TableInfo.Column("event_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsReminder.put("event_title", new TableInfo.Column("event_title", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsReminder.put("start_time", new TableInfo.Column("start_time", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsReminder.put("created", new TableInfo.Column("created", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                final HashSet<TableInfo.ForeignKey> _foreignKeysReminder = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesReminder = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoReminder = new TableInfo("reminder", _columnsReminder, _foreignKeysReminder, _indicesReminder);
                final TableInfo _existingReminder = TableInfo.read(_db, "reminder");
                // Any difference in columns, types, nullability or keys fails validation, and the
                // message shows both the expected and the found table.
                if (! _infoReminder.equals(_existingReminder)) {
                    return new RoomOpenHelper.ValidationResult(false, "reminder(com.dorsafen.uk.jado.database.ReminderEntity).\n"
                            + " Expected:\n" + _infoReminder + "\n"
                            + " Found:\n" + _existingReminder);
                }
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "c945cc8a4e651c219db975475e82aef8", "c945cc8a4e651c219db975475e82aef8");
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
                .name(configuration.name)
                .callback(_openCallback)
                .build();
        return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        // Only the reminder table is observed, with no shadow tables and no views.
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "reminder");
    }

    @Override
    public void clearAllTables() {
        // Clearing runs on a background thread inside one transaction, so the rows are either all
        // deleted or none are.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            _db.execSQL("DELETE FROM `reminder`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
        }
    }

    @Override
    public ReminderDAO reminderDAO() {
        // Double-checked under this object's lock, so concurrent callers share one
        // ReminderDAO_Impl.
        if (_reminderDAO != null) {
            return _reminderDAO;
        } else {
            synchronized(this) {
                if(_reminderDAO == null) {
                    _reminderDAO = new ReminderDAO_Impl(this);
                }
                return _reminderDAO;
            }
        }
    }
}
