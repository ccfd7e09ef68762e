/*
 * Stores and reads OTVDownloadItem rows in the download_item table through a RoomDatabase, and
 * removes media info, assets and items tied to assets with empty stream keys. The constructor
 * prepares an insert adapter, a delete-by-id adapter, an update adapter and reusable delete
 * statements. Each write method wraps one of these in its own transaction, which commits only if
 * the statement finishes without throwing. Writes bind the item's fields to positional parameters,
 * while reads find the same columns by name. The download state is stored as an int through
 * Converters in both directions. The three cleanup statements depend on the order they run in, as
 * noted at each one.
 */
package dorsafen.otv.sdk.offline.database;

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

import dorsafen.otv.sdk.offline.OTVDownloadItem;

@SuppressWarnings("unchecked")
public final class DownloadItemDao_Impl extends DownloadItemDao {
    /**
     * Database that every adapter and statement here is bound to; it also provides the
     * transactions that each method opens and closes.
     */
    private final RoomDatabase __db;

    private final EntityInsertionAdapter<OTVDownloadItem> __insertionAdapterOfOTVDownloadItem;

    private final EntityDeletionOrUpdateAdapter<OTVDownloadItem> __deletionAdapterOfOTVDownloadItem;

    private final EntityDeletionOrUpdateAdapter<OTVDownloadItem> __updateAdapterOfOTVDownloadItem;

    private final SharedSQLiteStatement __preparedStmtOfDeleteMediaInfoWithNoStreamKeys;

    private final SharedSQLiteStatement __preparedStmtOfDeleteAssetWithNoStreamKeys;

    private final SharedSQLiteStatement __preparedStmtOfDeleteItemsWithNoAsset;

    public DownloadItemDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfOTVDownloadItem = new EntityInsertionAdapter<OTVDownloadItem>(__db) {
            @Override
            public String createQuery() {
                // nullif(?, 0) turns an id of 0 into NULL so the database picks the row id, and
                // insertAndReturnId hands that id back; any other id is inserted as given. OR
                // IGNORE skips a row that breaks a constraint instead of throwing, and the
                // returned id is then -1.
                return "INSERT OR IGNORE INTO `download_item` (`id`,`uuid`,`uri`,`local_uri`,`private_metadata`,`content_type`,`start_time`,`time_elapsed`,`time_remaining`,`bitrate_estimate`,`bits_downloaded`,`progress`,`state`,`error_what`,`error_extra`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, OTVDownloadItem value) {
                // The id is bound as a long even when it is 0, because the query's nullif does the
                // replacement; bind itself never writes to the item's id field.
                stmt.bindLong(1, value.id);
                // Each nullable string is bound as SQL NULL when absent, because bindString does
                // not accept a null value.
                if (value.uuid == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.uuid);
                }
                if (value.uri == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.uri);
                }
                if (value.mLocalURI == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.mLocalURI);
                }
                if (value.mPrivateMetadata == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.mPrivateMetadata);
                }
                stmt.bindLong(6, value.mContentType);
                stmt.bindLong(7, value.mStartTime);
                stmt.bindLong(8, value.mTimeElapsed);
                stmt.bindLong(9, value.mTimeRemaining);
                stmt.bindLong(10, value.mBitrateEstimate);
                stmt.bindLong(11, value.mBitsDownloaded);
                stmt.bindDouble(12, value.mProgress);
                // State is stored as the int that Converters produces, and getDownloads maps it
                // back with intToOTVDownloadState, so the two conversions have to stay inverses of
                // each other.
                stmt.bindLong(13, Converters.fromOTVDownloadState(value.mState));
                stmt.bindLong(14, value.mErrorWhat);
                stmt.bindLong(15, value.mErrorExtra);
            }
        };
        this.__deletionAdapterOfOTVDownloadItem = new EntityDeletionOrUpdateAdapter<OTVDownloadItem>(__db) {
            @Override
            public String createQuery() {
                // Matches on the primary key only; none of the item's other fields affect which
                // row is removed.
                return "DELETE FROM `download_item` WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, OTVDownloadItem value) {
                stmt.bindLong(1, value.id);
            }
        };
        this.__updateAdapterOfOTVDownloadItem = new EntityDeletionOrUpdateAdapter<OTVDownloadItem>(__db) {
            @Override
            public String createQuery() {
                // Rewrites every column of the row whose id matches, including id itself. OR
                // IGNORE leaves the row unchanged instead of throwing when the new values break a
                // constraint.
                return "UPDATE OR IGNORE `download_item` SET `id` = ?,`uuid` = ?,`uri` = ?,`local_uri` = ?,`private_metadata` = ?,`content_type` = ?,`start_time` = ?,`time_elapsed` = ?,`time_remaining` = ?,`bitrate_estimate` = ?,`bits_downloaded` = ?,`progress` = ?,`state` = ?,`error_what` = ?,`error_extra` = ? WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, OTVDownloadItem value) {
                stmt.bindLong(1, value.id);
                if (value.uuid == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.uuid);
                }
                if (value.uri == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.uri);
                }
                if (value.mLocalURI == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.mLocalURI);
                }
                if (value.mPrivateMetadata == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.mPrivateMetadata);
                }
                stmt.bindLong(6, value.mContentType);
                stmt.bindLong(7, value.mStartTime);
                stmt.bindLong(8, value.mTimeElapsed);
                stmt.bindLong(9, value.mTimeRemaining);
                stmt.bindLong(10, value.mBitrateEstimate);
                stmt.bindLong(11, value.mBitsDownloaded);
                stmt.bindDouble(12, value.mProgress);
                stmt.bindLong(13, Converters.fromOTVDownloadState(value.mState));
                stmt.bindLong(14, value.mErrorWhat);
                stmt.bindLong(15, value.mErrorExtra);
                // Parameter 16 feeds the WHERE clause, so an item whose id is not in the table
                // updates no row and raises no error.
                stmt.bindLong(16, value.id);
            }
        };
        new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM download_item";
                return _query;
            }
        };
        new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "UPDATE download_item SET state = ? WHERE state = ?";
                return _query;
            }
        };
        // Removes media info rows whose downloadAssetId points at an asset matched by the same
        // stream_keys test that deleteAssetWithNoStreamKeys uses. It has to run before that
        // method: once those assets are gone, this subquery finds nothing and the media info rows
        // stay behind.
        this.__preparedStmtOfDeleteMediaInfoWithNoStreamKeys = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM mediainfo WHERE downloadAssetId IN (SELECT id FROM download_assets WHERE stream_keys = \"\")";
                return _query;
            }
        };
        this.__preparedStmtOfDeleteAssetWithNoStreamKeys = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM download_assets WHERE stream_keys = \"\"";
                return _query;
            }
        };
        // Removes items that no download_assets row refers to through download_item_id. Running it
        // after the asset deletion also catches items whose only assets were just removed.
        this.__preparedStmtOfDeleteItemsWithNoAsset = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM download_item WHERE id NOT IN (SELECT download_item_id FROM download_assets)";
                return _query;
            }
        };
    }

    @Override
    public long insertDownload(OTVDownloadItem downloadItem) {
        // Fails fast when called from inside a suspending Room transaction, which this blocking
        // call cannot join.
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // Returns the new row id, or -1 when OR IGNORE skipped the row.
            long _result = __insertionAdapterOfOTVDownloadItem.insertAndReturnId(downloadItem);
            // Marking success before endTransaction makes it commit; if insertAndReturnId throws,
            // this line is skipped and endTransaction in finally rolls the insert back.
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void deleteDownload(OTVDownloadItem downloadItem) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // handle returns the number of rows deleted, which is dropped here; an item whose id
            // is not in the table is simply a no-op.
            __deletionAdapterOfOTVDownloadItem.handle(downloadItem);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void updateDownload(OTVDownloadItem downloadItem) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __updateAdapterOfOTVDownloadItem.handle(downloadItem);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void deleteDownloadsWithNoStreamKeys() {
        // Runs the superclass's version inside one transaction, so every statement it issues
        // commits or rolls back together. If it calls the delete methods below, their own
        // transactions nest inside this one and commit only when this one does.
        __db.beginTransaction();
        try {
            super.deleteDownloadsWithNoStreamKeys();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void deleteMediaInfoWithNoStreamKeys() {
        __db.assertNotSuspendingTransaction();
        // acquire hands out the cached compiled statement; release in finally hands it back, and
        // only after endTransaction has run.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteMediaInfoWithNoStreamKeys.acquire();
        __db.beginTransaction();
        try {
            // The row count from executeUpdateDelete is dropped; finding nothing to delete is not
            // an error.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteMediaInfoWithNoStreamKeys.release(_stmt);
        }
    }

    @Override
    public void deleteAssetWithNoStreamKeys() {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAssetWithNoStreamKeys.acquire();
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteAssetWithNoStreamKeys.release(_stmt);
        }
    }

    @Override
    public void deleteItemsWithNoAsset() {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteItemsWithNoAsset.acquire();
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteItemsWithNoAsset.release(_stmt);
        }
    }

    @Override
    public int getDownloadCountForUUID(String UUID) {
        final String _sql = "SELECT COUNT(*) FROM download_item WHERE uuid = ?";
        // Takes a pooled query object with one argument slot; release in finally returns it to the
        // pool.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        // A null UUID binds SQL NULL, and uuid = NULL is never true in SQL, so the count is 0 even
        // when rows with a null uuid exist.
        if (UUID == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, UUID);
        }
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _result;
            // COUNT(*) always yields exactly one row; the 0 fallback only covers an empty cursor.
            if(_cursor.moveToFirst()) {
                _result = _cursor.getInt(0);
            } else {
                _result = 0;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<OTVDownloadItem> getDownloads() {
        final String _sql = "SELECT * FROM download_item";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // Column positions are looked up by name once, before the loop. getColumnIndexOrThrow
            // throws if a column is missing, so a renamed column fails here instead of reading the
            // wrong data.
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
            final int _cursorIndexOfUri = CursorUtil.getColumnIndexOrThrow(_cursor, "uri");
            final int _cursorIndexOfMLocalURI = CursorUtil.getColumnIndexOrThrow(_cursor, "local_uri");
            final int _cursorIndexOfMPrivateMetadata = CursorUtil.getColumnIndexOrThrow(_cursor, "private_metadata");
            final int _cursorIndexOfMContentType = CursorUtil.getColumnIndexOrThrow(_cursor, "content_type");
            final int _cursorIndexOfMStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "start_time");
            final int _cursorIndexOfMTimeElapsed = CursorUtil.getColumnIndexOrThrow(_cursor, "time_elapsed");
            final int _cursorIndexOfMTimeRemaining = CursorUtil.getColumnIndexOrThrow(_cursor, "time_remaining");
            final int _cursorIndexOfMBitrateEstimate = CursorUtil.getColumnIndexOrThrow(_cursor, "bitrate_estimate");
            final int _cursorIndexOfMBitsDownloaded = CursorUtil.getColumnIndexOrThrow(_cursor, "bits_downloaded");
            final int _cursorIndexOfMProgress = CursorUtil.getColumnIndexOrThrow(_cursor, "progress");
            final int _cursorIndexOfMState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
            final int _cursorIndexOfMErrorWhat = CursorUtil.getColumnIndexOrThrow(_cursor, "error_what");
            final int _cursorIndexOfMErrorExtra = CursorUtil.getColumnIndexOrThrow(_cursor, "error_extra");
            // The list is sized from the row count, and an empty table gives an empty list rather
            // than null. There is no ORDER BY, so rows arrive in whatever order SQLite returns
            // them.
            final List<OTVDownloadItem> _result = new ArrayList<OTVDownloadItem>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final OTVDownloadItem _item;
                final String _tmpUuid;
                if (_cursor.isNull(_cursorIndexOfUuid)) {
                    _tmpUuid = null;
                } else {
                    _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
                }
                final String _tmpUri;
                if (_cursor.isNull(_cursorIndexOfUri)) {
                    _tmpUri = null;
                } else {
                    _tmpUri = _cursor.getString(_cursorIndexOfUri);
                }
                final int _tmpMContentType;
                _tmpMContentType = _cursor.getInt(_cursorIndexOfMContentType);
                // Only uuid, uri and content type go through the constructor. Every other column
                // is then assigned straight to a field, replacing whatever the constructor put
                // there.
                _item = new OTVDownloadItem(_tmpUuid,_tmpUri,_tmpMContentType);
                _item.id = _cursor.getLong(_cursorIndexOfId);
                if (_cursor.isNull(_cursorIndexOfMLocalURI)) {
                    _item.mLocalURI = null;
                } else {
                    _item.mLocalURI = _cursor.getString(_cursorIndexOfMLocalURI);
                }
                if (_cursor.isNull(_cursorIndexOfMPrivateMetadata)) {
                    _item.mPrivateMetadata = null;
                } else {
                    _item.mPrivateMetadata = _cursor.getString(_cursorIndexOfMPrivateMetadata);
                }
                _item.mStartTime = _cursor.getLong(_cursorIndexOfMStartTime);
                _item.mTimeElapsed = _cursor.getLong(_cursorIndexOfMTimeElapsed);
                _item.mTimeRemaining = _cursor.getLong(_cursorIndexOfMTimeRemaining);
                _item.mBitrateEstimate = _cursor.getLong(_cursorIndexOfMBitrateEstimate);
                _item.mBitsDownloaded = _cursor.getLong(_cursorIndexOfMBitsDownloaded);
                _item.mProgress = _cursor.getFloat(_cursorIndexOfMProgress);
                _item.mState = Converters.intToOTVDownloadState(_cursor.getInt(_cursorIndexOfMState));
                _item.mErrorWhat = _cursor.getInt(_cursorIndexOfMErrorWhat);
                _item.mErrorExtra = _cursor.getInt(_cursorIndexOfMErrorExtra);
                _result.add(_item);
            }
            return _result;
        } finally {
            // The cursor is closed and the query released even when reading a row throws.
            _cursor.close();
            _statement.release();
        }
    }
}
