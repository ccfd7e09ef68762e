/*
 * Builds and opens the SQLite store for download records through Room, with three linked tables:
 * download items, assets that point at an item, and media info rows that point at an asset.
 * createOpenHelper wires a RoomOpenHelper delegate that creates, drops, opens and validates that
 * schema, and the factory from the configuration builds the helper around it. onOpen stores the
 * live connection in the superclass, turns on foreign keys and starts the invalidation tracker
 * that createInvalidationTracker set up for the same three tables. The DAO getters each build
 * their DAO at most once per database instance, and clearAllTables empties the tables child-first
 * in one transaction, then checkpoints and compacts the file.
 */
package dorsafen.otv.sdk.offline.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

@SuppressWarnings("unchecked")
public final class DownloadDatabase_Impl extends DownloadDatabase {
    /**
     * Cached DAO instances, null until the first getter call; volatile so the unlocked first read
     * in each getter sees a fully built object published by another thread.
     */
    private volatile DownloadItemDao _downloadItemDao;

    private volatile DownloadMediaInfoDao _downloadMediaInfoDao;

    private volatile DownloadAssetDao _downloadAssetDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // Version 2 is the schema version passed to Room; when the file's version differs, Room
        // runs registered migrations or, if destructive fallback applies, calls dropAllTables and
        // then createAllTables.
        final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(2) {
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                // Root table of the hierarchy; AUTOINCREMENT keeps SQLite from handing out an id
                // again after its row is deleted, and state is the one nullable INTEGER column
                // here.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `download_item` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `uuid` TEXT NOT NULL, `uri` TEXT NOT NULL, `local_uri` TEXT, `private_metadata` TEXT, `content_type` INTEGER NOT NULL, `start_time` INTEGER NOT NULL, `time_elapsed` INTEGER NOT NULL, `time_remaining` INTEGER NOT NULL, `bitrate_estimate` INTEGER NOT NULL, `bits_downloaded` INTEGER NOT NULL, `progress` REAL NOT NULL, `state` INTEGER, `error_what` INTEGER NOT NULL, `error_extra` INTEGER NOT NULL)");
                // MediaInfo references download_assets even though that table is created two
                // statements later; SQLite resolves foreign key targets only when rows are
                // written, so this order is accepted.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `MediaInfo` (`infoid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `downloadAssetId` INTEGER NOT NULL, `bitrate` INTEGER NOT NULL, `resolution` TEXT, `totalSizeEstimate` INTEGER NOT NULL, `totalSizeDownloaded` INTEGER NOT NULL, `numberOfSegmentsDownloaded` INTEGER NOT NULL, `selected` INTEGER NOT NULL, `uri` TEXT, FOREIGN KEY(`downloadAssetId`) REFERENCES `download_assets`(`id`) ON UPDATE NO ACTION ON DELETE NO ACTION )");
                // Indexes the foreign key column so lookups of media info by asset, and key checks
                // when an asset row changes, do not scan the whole table.
                _db.execSQL("CREATE INDEX IF NOT EXISTS `index_MediaInfo_downloadAssetId` ON `MediaInfo` (`downloadAssetId`)");
                // With NO ACTION and foreign keys on, deleting or changing a download_item id that
                // still has asset rows fails at the end of that statement.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `download_assets` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `download_item_id` INTEGER NOT NULL, `duration` INTEGER NOT NULL, `stream_keys` TEXT, `is_protected` INTEGER NOT NULL, `offline_keyset_id` BLOB, `prm_content_id` TEXT, `prm_syntax` TEXT, FOREIGN KEY(`download_item_id`) REFERENCES `download_item`(`id`) ON UPDATE NO ACTION ON DELETE NO ACTION )");
                _db.execSQL("CREATE INDEX IF NOT EXISTS `index_download_assets_download_item_id` ON `download_assets` (`download_item_id`)");
                // Room reads the stored identity hash on each open to detect a file whose schema
                // does not match this class; the value written here must equal the first hash
                // passed to RoomOpenHelper below.
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '897219fde5c1790039e5402a83c0b85b')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                // Only the three entity tables are dropped; room_master_table stays, and
                // createAllTables later overwrites its row through INSERT OR REPLACE.
                _db.execSQL("DROP TABLE IF EXISTS `download_item`");
                _db.execSQL("DROP TABLE IF EXISTS `MediaInfo`");
                _db.execSQL("DROP TABLE IF EXISTS `download_assets`");
                // mCallbacks is null when no callbacks were registered with the builder; otherwise
                // each one is told about the destructive migration after the drop.
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onDestructiveMigration(_db);
                    }
                }
            }

            @Override
            public void onCreate(SupportSQLiteDatabase _db) {
                // Runs registered callbacks after Room has created the tables in a fresh file.
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onCreate(_db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                // Publishes the connection to the RoomDatabase superclass before any callback
                // runs, so callbacks and DAOs can use it.
                mDatabase = _db;
                // SQLite enforces foreign keys per connection and leaves them off by default, so
                // this must run on every open; without it the NO ACTION references above go
                // unchecked.
                _db.execSQL("PRAGMA foreign_keys = ON");
                // Sets up the tracking table and triggers on this connection so observers of the
                // three tables learn about writes.
                internalInitInvalidationTracker(_db);
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onOpen(_db);
                    }
                }
            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase _db) {
                // Removes any full-text-search sync triggers before Room runs migrations.
                DBUtil.dropFtsSyncTriggers(_db);
            }

            // Nothing needs to run after migrations.
            @Override
            public void onPostMigrate(SupportSQLiteDatabase _db) {
            }

            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
                // Rebuilds each table's expected layout in memory and compares it with what
                // TableInfo.read finds in the file; the first mismatch returns false with both
                // layouts in the message, which makes Room fail the open.
                final HashMap<String, TableInfo.Column> _columnsDownloadItem = new HashMap<String, TableInfo.Column>(15);
                // Column arguments are name, declared type, not-null flag, primary key position (1
                // for the first key column, 0 for columns outside the key) and default value; id
                // is the only key column.
                _columnsDownloadItem.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsDownloadItem.put("uuid", new TableInfo.Column("uuid", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsDownloadItem.put("uri", new TableInfo.Column("uri", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsDownloadItem.put("local_uri", new TableInfo.Column("local_uri", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsDownloadItem.put("private_metadata", new TableInfo.Column("private_metadata", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsDownloadItem.put("content_type", new TableInfo.Column("content_type", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsDownloadItem.put("start_time", new TableInfo.Column("start_time", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsDownloadItem.put("time_elapsed", new TableInfo.Column("time_elapsed", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsDownloadItem.put("time_remaining", new TableInfo.Column("time_remaining", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsDownloadItem.put("bitrate_estimate", new TableInfo.Column("bitrate_estimate", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsDownloadItem.put("bits_downloaded", new TableInfo.Column("bits_downloaded", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsDownloadItem.put("progress", new TableInfo.Column("progress", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsDownloadItem.put("state", new TableInfo.Column("state", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsDownloadItem.put("error_what", new TableInfo.Column("error_what", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsDownloadItem.put("error_extra", new TableInfo.Column("error_extra", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                // download_item has no foreign keys and no indices, so both expected sets are
                // empty.
                final HashSet<TableInfo.ForeignKey> _foreignKeysDownloadItem = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesDownloadItem = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoDownloadItem = new TableInfo("download_item", _columnsDownloadItem, _foreignKeysDownloadItem, _indicesDownloadItem);
                // Reads the actual columns, foreign keys and indices of the table from the opened
                // file.
                final TableInfo _existingDownloadItem = TableInfo.read(_db, "download_item");
                // Equality covers column names, types, nullability and key positions plus the
                // foreign key and index sets, so any drift from createAllTables fails here.
                if (! _infoDownloadItem.equals(_existingDownloadItem)) {
                    return new RoomOpenHelper.ValidationResult(false, "download_item(dorsafen.otv.sdk.offline.OTVDownloadItem).\n"
                            + " Expected:\n" + _infoDownloadItem + "\n"
                            + " Found:\n" + _existingDownloadItem);
                }
                final HashMap<String, TableInfo.Column> _columnsMediaInfo = new HashMap<String, TableInfo.Column>(9);
                _columnsMediaInfo.put("infoid", new TableInfo.Column("infoid", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsMediaInfo.put("downloadAssetId", new TableInfo.Column("downloadAssetId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsMediaInfo.put("bitrate", new TableInfo.Column("bitrate", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsMediaInfo.put("resolution", new TableInfo.Column("resolution", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsMediaInfo.put("totalSizeEstimate", new TableInfo.Column("totalSizeEstimate", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsMediaInfo.put("totalSizeDownloaded", new TableInfo.Column("totalSizeDownloaded", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsMediaInfo.put("numberOfSegmentsDownloaded", new TableInfo.Column("numberOfSegmentsDownloaded", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsMediaInfo.put("selected", new TableInfo.Column("selected", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsMediaInfo.put("uri", new TableInfo.Column("uri", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                final HashSet<TableInfo.ForeignKey> _foreignKeysMediaInfo = new HashSet<TableInfo.ForeignKey>(1);
                // Arguments are referenced table, on-delete action, on-update action, local
                // columns and referenced columns; they must match the FOREIGN KEY clause in
                // createAllTables.
                _foreignKeysMediaInfo.add(new TableInfo.ForeignKey("download_assets", "NO ACTION", "NO ACTION", Arrays.asList("downloadAssetId"), Arrays.asList("id")));
                final HashSet<TableInfo.Index> _indicesMediaInfo = new HashSet<TableInfo.Index>(1);
                // A non-unique index on one column in ascending order; its name must equal the one
                // used in CREATE INDEX.
                _indicesMediaInfo.add(new TableInfo.Index("index_MediaInfo_downloadAssetId", false, Arrays.asList("downloadAssetId"), Arrays.asList("ASC")));
                final TableInfo _infoMediaInfo = new TableInfo("MediaInfo", _columnsMediaInfo, _foreignKeysMediaInfo, _indicesMediaInfo);
                final TableInfo _existingMediaInfo = TableInfo.read(_db, "MediaInfo");
                if (! _infoMediaInfo.equals(_existingMediaInfo)) {
                    return new RoomOpenHelper.ValidationResult(false, "MediaInfo(dorsafen.otv.sdk.offline.OTVDownloadMediaInfo).\n"
                            + " Expected:\n" + _infoMediaInfo + "\n"
                            + " Found:\n" + _existingMediaInfo);
                }
                final HashMap<String, TableInfo.Column> _columnsDownloadAssets = new HashMap<String, TableInfo.Column>(8);
                _columnsDownloadAssets.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsDownloadAssets.put("download_item_id", new TableInfo.Column("download_item_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsDownloadAssets.put("duration", new TableInfo.Column("duration", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsDownloadAssets.put("stream_keys", new TableInfo.Column("stream_keys", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsDownloadAssets.put("is_protected", new TableInfo.Column("is_protected", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsDownloadAssets.put("offline_keyset_id", new TableInfo.Column("offline_keyset_id", "BLOB", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsDownloadAssets.put("prm_content_id", new TableInfo.Column("prm_content_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsDownloadAssets.put("prm_syntax", new TableInfo.Column("prm_syntax", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                final HashSet<TableInfo.ForeignKey> _foreignKeysDownloadAssets = new HashSet<TableInfo.ForeignKey>(1);
                _foreignKeysDownloadAssets.add(new TableInfo.ForeignKey("download_item", "NO ACTION", "NO ACTION", Arrays.asList("download_item_id"), Arrays.asList("id")));
                final HashSet<TableInfo.Index> _indicesDownloadAssets = new HashSet<TableInfo.Index>(1);
                _indicesDownloadAssets.add(new TableInfo.Index("index_download_assets_download_item_id", false, Arrays.asList("download_item_id"), Arrays.asList("ASC")));
                final TableInfo _infoDownloadAssets = new TableInfo("download_assets", _columnsDownloadAssets, _foreignKeysDownloadAssets, _indicesDownloadAssets);
                final TableInfo _existingDownloadAssets = TableInfo.read(_db, "download_assets");
                if (! _infoDownloadAssets.equals(_existingDownloadAssets)) {
                    return new RoomOpenHelper.ValidationResult(false, "download_assets(dorsafen.otv.sdk.offline.OTVDownloadAsset).\n"
                            + " Expected:\n" + _infoDownloadAssets + "\n"
                            + " Found:\n" + _existingDownloadAssets);
                }
                // Reached only when all three tables matched.
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "897219fde5c1790039e5402a83c0b85b", "d9f0478d71c21fdd9100f9278d2a2e0d");
        // The helper configuration carries the app context, the database file name from the
        // builder and the RoomOpenHelper callback above.
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
                .name(configuration.name)
                .callback(_openCallback)
                .build();
        // The factory comes from the Room configuration, so the builder decides which SQLite open
        // helper implementation backs this database.
        final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    @Override
    public void clearAllTables() {
        // Throws when called on the main thread unless the builder allowed main-thread queries,
        // because the deletes and VACUUM block.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            // The superclass transaction makes the three deletes commit or roll back together.
            super.beginTransaction();
            // Postpones foreign key checks until commit, so the intermediate states between the
            // deletes cannot fail the NO ACTION keys; children are still deleted before parents.
            _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
            _db.execSQL("DELETE FROM `MediaInfo`");
            _db.execSQL("DELETE FROM `download_assets`");
            _db.execSQL("DELETE FROM `download_item`");
            super.setTransactionSuccessful();
        } finally {
            // Commits if setTransactionSuccessful was reached, otherwise rolls back, so an
            // exception in any delete leaves all three tables unchanged.
            super.endTransaction();
            // Copies write-ahead log contents back into the main file; the cursor is closed at
            // once because only the side effect matters.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            // VACUUM cannot run inside a transaction; if clearAllTables was called within an outer
            // transaction, inTransaction is still true here and the file is not compacted.
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // Both maps are empty because the schema has no full-text shadow tables and no views.
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        // The tracked table names must cover every entity table; writes to an omitted table would
        // not notify its observers.
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "download_item","MediaInfo","download_assets");
    }

    @Override
    public DownloadItemDao downloadItemDao() {
        // Fast path: once the DAO exists it is returned without taking the lock.
        if (_downloadItemDao != null) {
            return _downloadItemDao;
        } else {
            synchronized(this) {
                // Checks again under the lock because another thread may have built the DAO
                // between the first check and acquiring the lock; without it two instances could
                // be created.
                if(_downloadItemDao == null) {
                    _downloadItemDao = new DownloadItemDao_Impl(this);
                }
                return _downloadItemDao;
            }
        }
    }

    /**
     * Uses the same lock on this as the other getters, so concurrent first calls to different
     * getters also run one at a time.
     */
    @Override
    public DownloadMediaInfoDao downloadMediaInfoDao() {
        if (_downloadMediaInfoDao != null) {
            return _downloadMediaInfoDao;
        } else {
            synchronized(this) {
                if(_downloadMediaInfoDao == null) {
                    _downloadMediaInfoDao = new DownloadMediaInfoDao_Impl(this);
                }
                return _downloadMediaInfoDao;
            }
        }
    }

    /**
     * Shares the lock with the other two getters; after the first call the volatile field is
     * returned without locking.
     */
    @Override
    public DownloadAssetDao downloadAssetDao() {
        if (_downloadAssetDao != null) {
            return _downloadAssetDao;
        } else {
            synchronized(this) {
                if(_downloadAssetDao == null) {
                    _downloadAssetDao = new DownloadAssetDao_Impl(this);
                }
                return _downloadAssetDao;
            }
        }
    }
}
