/*
 * Implements DownloadMediaInfoDao over the MediaInfo table. It inserts and updates
 * OTVDownloadMediaInfo rows through entity adapters and deletes rows by downloadAssetId through a
 * reusable statement. It reads rows back, or counts them by infoid, with pooled queries. Every
 * write runs in its own transaction that commits only when the statement completes. Reads map
 * columns to fields by name, and the selected flag is stored as 1 or 0.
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

import dorsafen.otv.sdk.offline.OTVDownloadMediaInfo;

/**
 * Holds one adapter or statement per kind of write; each is built once per database instance in
 * the constructor and reused on every call.
 */
@SuppressWarnings("unchecked")
public final class DownloadMediaInfoDao_Impl implements DownloadMediaInfoDao {
    private final RoomDatabase __db;

    private final EntityInsertionAdapter<OTVDownloadMediaInfo> __insertionAdapterOfOTVDownloadMediaInfo;

    private final EntityDeletionOrUpdateAdapter<OTVDownloadMediaInfo> __updateAdapterOfOTVDownloadMediaInfo;

    /**
     * Compiled delete-by-asset statement, shared across calls through acquire and release.
     */
    private final SharedSQLiteStatement __preparedStmtOfDeleteWithAssetId;

    public DownloadMediaInfoDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfOTVDownloadMediaInfo = new EntityInsertionAdapter<OTVDownloadMediaInfo>(__db) {
            @Override
            public String createQuery() {
                // nullif(?, 0) lets the database assign infoid when mId is 0, and
                // insertAndReturnId returns that id. Under OR IGNORE a constraint conflict skips
                // the row and yields -1.
                return "INSERT OR IGNORE INTO `MediaInfo` (`infoid`,`downloadAssetId`,`bitrate`,`resolution`,`totalSizeEstimate`,`totalSizeDownloaded`,`numberOfSegmentsDownloaded`,`selected`,`uri`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, OTVDownloadMediaInfo value) {
                // Binds 1 to 9 follow the column list in the query above, and the update adapter
                // repeats the same order, so a new column means changing both queries and both
                // bind methods.
                stmt.bindLong(1, value.mId);
                stmt.bindLong(2, value.mDownloadAssetId);
                stmt.bindLong(3, value.mBitrate);
                if (value.mResolution == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.mResolution);
                }
                stmt.bindLong(5, value.mTotalSizeInBytesEstimate);
                stmt.bindLong(6, value.mTotalSizeInBytesDownloaded);
                stmt.bindLong(7, value.mNumberOfSegmentsDownloaded);
                final int _tmp;
                // The boolean is stored as 1 or 0, and getMediaInfoByDownloadAssetId reads any
                // nonzero value back as true.
                _tmp = value.mSelected ? 1 : 0;
                stmt.bindLong(8, _tmp);
                if (value.mURI == null) {
                    stmt.bindNull(9);
                } else {
                    stmt.bindString(9, value.mURI);
                }
            }
        };
        new EntityDeletionOrUpdateAdapter<OTVDownloadMediaInfo>(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM `MediaInfo` WHERE `infoid` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, OTVDownloadMediaInfo value) {
                stmt.bindLong(1, value.mId);
            }
        };
        this.__updateAdapterOfOTVDownloadMediaInfo = new EntityDeletionOrUpdateAdapter<OTVDownloadMediaInfo>(__db) {
            @Override
            public String createQuery() {
                // Overwrites every column of the row whose infoid matches, including
                // downloadAssetId, so an update can move a media info row to another asset.
                // Conflicts are ignored instead of thrown.
                return "UPDATE OR IGNORE `MediaInfo` SET `infoid` = ?,`downloadAssetId` = ?,`bitrate` = ?,`resolution` = ?,`totalSizeEstimate` = ?,`totalSizeDownloaded` = ?,`numberOfSegmentsDownloaded` = ?,`selected` = ?,`uri` = ? WHERE `infoid` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, OTVDownloadMediaInfo value) {
                stmt.bindLong(1, value.mId);
                stmt.bindLong(2, value.mDownloadAssetId);
                stmt.bindLong(3, value.mBitrate);
                if (value.mResolution == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.mResolution);
                }
                stmt.bindLong(5, value.mTotalSizeInBytesEstimate);
                stmt.bindLong(6, value.mTotalSizeInBytesDownloaded);
                stmt.bindLong(7, value.mNumberOfSegmentsDownloaded);
                final int _tmp;
                _tmp = value.mSelected ? 1 : 0;
                stmt.bindLong(8, _tmp);
                if (value.mURI == null) {
                    stmt.bindNull(9);
                } else {
                    stmt.bindString(9, value.mURI);
                }
                // Parameter 10 is the WHERE key, the same mId as parameter 1; an mId that is not
                // in the table changes nothing.
                stmt.bindLong(10, value.mId);
            }
        };
        new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM MediaInfo";
                return _query;
            }
        };
        this.__preparedStmtOfDeleteWithAssetId = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM MediaInfo WHERE downloadAssetId = ?";
                return _query;
            }
        };
    }

    @Override
    public long insertMediaInfo(OTVDownloadMediaInfo downloadItem) {
        // Fails fast inside a suspending Room transaction. The insert then commits only if
        // insertAndReturnId returns normally, and endTransaction in finally rolls it back
        // otherwise.
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // Returns the new infoid, or -1 when OR IGNORE skipped the row.
            long _result = __insertionAdapterOfOTVDownloadMediaInfo.insertAndReturnId(downloadItem);
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void updateMediaInfo(OTVDownloadMediaInfo downloadItem) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __updateAdapterOfOTVDownloadMediaInfo.handle(downloadItem);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void deleteWithAssetId(long assetId) {
        __db.assertNotSuspendingTransaction();
        // The asset id is bound before the transaction starts. The statement goes back through
        // release only after endTransaction, in finally, so it is returned even when the delete
        // throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteWithAssetId.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, assetId);
        __db.beginTransaction();
        try {
            // Deletes every MediaInfo row for the asset; an asset with none is a no-op, and the
            // row count is dropped.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteWithAssetId.release(_stmt);
        }
    }

    @Override
    public List<OTVDownloadMediaInfo> getMediaInfoByDownloadAssetId(long assetId) {
        final String _sql = "SELECT * FROM MediaInfo WHERE downloadAssetId = ?";
        // Pooled query with one argument slot for assetId; release in finally returns it to the
        // pool.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, assetId);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // Indexes are resolved by column name once, before the loop. The field mId maps to
            // column infoid, and the two size fields map to totalSizeEstimate and
            // totalSizeDownloaded.
            final int _cursorIndexOfMId = CursorUtil.getColumnIndexOrThrow(_cursor, "infoid");
            final int _cursorIndexOfMDownloadAssetId = CursorUtil.getColumnIndexOrThrow(_cursor, "downloadAssetId");
            final int _cursorIndexOfMBitrate = CursorUtil.getColumnIndexOrThrow(_cursor, "bitrate");
            final int _cursorIndexOfMResolution = CursorUtil.getColumnIndexOrThrow(_cursor, "resolution");
            final int _cursorIndexOfMTotalSizeInBytesEstimate = CursorUtil.getColumnIndexOrThrow(_cursor, "totalSizeEstimate");
            final int _cursorIndexOfMTotalSizeInBytesDownloaded = CursorUtil.getColumnIndexOrThrow(_cursor, "totalSizeDownloaded");
            final int _cursorIndexOfMNumberOfSegmentsDownloaded = CursorUtil.getColumnIndexOrThrow(_cursor, "numberOfSegmentsDownloaded");
            final int _cursorIndexOfMSelected = CursorUtil.getColumnIndexOrThrow(_cursor, "selected");
            final int _cursorIndexOfMURI = CursorUtil.getColumnIndexOrThrow(_cursor, "uri");
            // An asset with no media info gives an empty list. There is no ORDER BY, so rows
            // arrive in whatever order SQLite returns them.
            final List<OTVDownloadMediaInfo> _result = new ArrayList<OTVDownloadMediaInfo>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final OTVDownloadMediaInfo _item;
                // Built with the no-arg constructor and then filled field by field, so every
                // column read here overwrites the constructor's default for that field.
                _item = new OTVDownloadMediaInfo();
                _item.mId = _cursor.getLong(_cursorIndexOfMId);
                _item.mDownloadAssetId = _cursor.getLong(_cursorIndexOfMDownloadAssetId);
                _item.mBitrate = _cursor.getInt(_cursorIndexOfMBitrate);
                if (_cursor.isNull(_cursorIndexOfMResolution)) {
                    _item.mResolution = null;
                } else {
                    _item.mResolution = _cursor.getString(_cursorIndexOfMResolution);
                }
                _item.mTotalSizeInBytesEstimate = _cursor.getLong(_cursorIndexOfMTotalSizeInBytesEstimate);
                _item.mTotalSizeInBytesDownloaded = _cursor.getLong(_cursorIndexOfMTotalSizeInBytesDownloaded);
                _item.mNumberOfSegmentsDownloaded = _cursor.getInt(_cursorIndexOfMNumberOfSegmentsDownloaded);
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfMSelected);
                _item.mSelected = _tmp != 0;
                if (_cursor.isNull(_cursorIndexOfMURI)) {
                    _item.mURI = null;
                } else {
                    _item.mURI = _cursor.getString(_cursorIndexOfMURI);
                }
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public int getMediaInfoCountWithId(long id) {
        // Counts the rows with the given infoid; a result of 0 means no such row exists.
        final String _sql = "SELECT COUNT(*) FROM MediaInfo WHERE infoid = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, id);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _result;
            // COUNT(*) returns one row even when nothing matches; the 0 branch only guards against
            // an empty cursor.
            if(_cursor.moveToFirst()) {
                _result = _cursor.getInt(0);
            } else {
                _result = 0;
            }
            return _result;
        } finally {
            // Closing the cursor and releasing the query in finally frees both even when reading
            // the count throws.
            _cursor.close();
            _statement.release();
        }
    }
}
