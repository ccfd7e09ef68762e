/*
 * Implements DownloadAssetDao by hand-binding OTVDownloadAsset fields to SQL statements over the
 * download_assets table. The constructor builds reusable insert and update adapters and a shared
 * delete statement against one RoomDatabase, and each write method runs inside its own transaction
 * on that database. The two read methods acquire a pooled RoomSQLiteQuery, bind the argument, read
 * a cursor and release both in finally blocks. Column order in the insert and update SQL must stay
 * in step with the bind indexes and with the cursor reads in getDownloadAssetByDownloadItemId.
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

import dorsafen.otv.sdk.offline.OTVDownloadAsset;

@SuppressWarnings({"unchecked", "deprecation"})
public final class DownloadAssetDao_Impl implements DownloadAssetDao {
  // Database that every adapter, statement and query in this class runs against and whose
  // transactions wrap the writes.
  private final RoomDatabase __db;

  // Builds and caches the compiled insert statement, so binding is all each insertAsset call does.
  private final EntityInsertionAdapter<OTVDownloadAsset> __insertionAdapterOfOTVDownloadAsset;

  private final EntityDeletionOrUpdateAdapter<OTVDownloadAsset> __updateAdapterOfOTVDownloadAsset;

  // Shared, pooled statement for deleteWithItemId; it must be released after each use so that
  // later calls can reuse it.
  private final SharedSQLiteStatement __preparedStmtOfDeleteWithItemId;

  public DownloadAssetDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfOTVDownloadAsset = new EntityInsertionAdapter<OTVDownloadAsset>(__db) {
      @Override
      public String createQuery() {
        // nullif turns an id of 0 into NULL, so an unsaved asset with mId 0 gets a fresh rowid
        // from SQLite, while any nonzero id is stored as given.
        return "INSERT OR IGNORE INTO `download_assets` (`id`,`download_item_id`,`duration`,`stream_keys`,`is_protected`,`offline_keyset_id`,`prm_content_id`,`prm_syntax`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, OTVDownloadAsset value) {
        stmt.bindLong(1, value.mId);
        stmt.bindLong(2, value.mDownloadItemId);
        stmt.bindLong(3, value.mDuration);
        if (value.mStreamKeys == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.mStreamKeys);
        }
        final int _tmp;
        // SQLite has no boolean column type, so the flag is stored as 1 for true and 0 for false;
        // getDownloadAssetByDownloadItemId reads it back as nonzero means true.
        _tmp = value.mIsProtected ? 1 : 0;
        stmt.bindLong(5, _tmp);
        if (value.mOfflineKeysetId == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindBlob(6, value.mOfflineKeysetId);
        }
        if (value.mPrmContentId == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.mPrmContentId);
        }
        if (value.mPrmSyntax == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.mPrmSyntax);
        }
      }
    };
    new EntityDeletionOrUpdateAdapter<OTVDownloadAsset>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `download_assets` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, OTVDownloadAsset value) {
        stmt.bindLong(1, value.mId);
      }
    };
    // Rewrites every column of the row whose id matches; OR IGNORE skips the update quietly if it
    // would break a constraint.
    this.__updateAdapterOfOTVDownloadAsset = new EntityDeletionOrUpdateAdapter<OTVDownloadAsset>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR IGNORE `download_assets` SET `id` = ?,`download_item_id` = ?,`duration` = ?,`stream_keys` = ?,`is_protected` = ?,`offline_keyset_id` = ?,`prm_content_id` = ?,`prm_syntax` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, OTVDownloadAsset value) {
        stmt.bindLong(1, value.mId);
        stmt.bindLong(2, value.mDownloadItemId);
        stmt.bindLong(3, value.mDuration);
        if (value.mStreamKeys == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.mStreamKeys);
        }
        final int _tmp;
        _tmp = value.mIsProtected ? 1 : 0;
        stmt.bindLong(5, _tmp);
        if (value.mOfflineKeysetId == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindBlob(6, value.mOfflineKeysetId);
        }
        if (value.mPrmContentId == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.mPrmContentId);
        }
        if (value.mPrmSyntax == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.mPrmSyntax);
        }
        // The ninth placeholder is the WHERE id, so an asset updates only the row that already has
        // its own mId.
        stmt.bindLong(9, value.mId);
      }
    };
    new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM download_assets";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteWithItemId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM download_assets WHERE download_item_id = ?";
        return _query;
      }
    };
  }

  @Override
  public long insertAsset(OTVDownloadAsset obj) {
    // Fails fast when called from inside a suspending Room transaction, where this blocking call
    // is not allowed.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the new rowid, or -1 when the IGNORE conflict rule skipped the insert.
      final long _result = __insertionAdapterOfOTVDownloadAsset.insertAndReturnId(obj);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateAsset(OTVDownloadAsset obj) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle reports how many rows were changed, but the count is dropped here, so an update
      // that matches no id passes unnoticed.
      __updateAdapterOfOTVDownloadAsset.handle(obj);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteWithItemId(long itemId) {
    __db.assertNotSuspendingTransaction();
    // The statement is bound before the transaction starts, and the finally block releases it
    // whatever happens, so the shared statement never stays checked out.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteWithItemId.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, itemId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Released only after endTransaction, so the statement is not handed to another caller while
      // this transaction is still open.
      __preparedStmtOfDeleteWithItemId.release(_stmt);
    }
  }

  @Override
  public int getAssetCountWithId(long id) {
    final String _sql = "SELECT COUNT(*) FROM download_assets WHERE id = ?";
    // Takes a pooled query sized for one argument; release in the finally block returns it to the
    // pool.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    // The false flag means the cursor is not copied into memory first, and null means the query
    // has no cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      // COUNT(*) always yields one row, so the 0 fallback only guards against an empty cursor; an
      // id that is not stored gives 0 either way.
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
  public OTVDownloadAsset getDownloadAssetByDownloadItemId(long downloadItemId) {
    final String _sql = "SELECT * from download_assets WHERE download_item_id = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, downloadItemId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Throws if a column is missing from the result, so a table without the prm columns fails
      // here rather than reading the wrong data.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfDownloadItemId = CursorUtil.getColumnIndexOrThrow(_cursor, "download_item_id");
      final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
      final int _cursorIndexOfStreamKeys = CursorUtil.getColumnIndexOrThrow(_cursor, "stream_keys");
      final int _cursorIndexOfIsProtected = CursorUtil.getColumnIndexOrThrow(_cursor, "is_protected");
      final int _cursorIndexOfOfflineKeysetId = CursorUtil.getColumnIndexOrThrow(_cursor, "offline_keyset_id");
      final int _cursorIndexOfPrmContentId = CursorUtil.getColumnIndexOrThrow(_cursor, "prm_content_id");
      final int _cursorIndexOfPrmSyntax = CursorUtil.getColumnIndexOrThrow(_cursor, "prm_syntax");
      final OTVDownloadAsset _result;
      // No matching row gives null instead of an empty asset.
      if(_cursor.moveToFirst()) {
        _result = new OTVDownloadAsset();
        _result.mId = _cursor.getLong(_cursorIndexOfId);
        _result.mDownloadItemId = _cursor.getLong(_cursorIndexOfDownloadItemId);
        _result.mDuration = _cursor.getLong(_cursorIndexOfDuration);
        if (_cursor.isNull(_cursorIndexOfStreamKeys)) {
          _result.mStreamKeys = null;
        } else {
          _result.mStreamKeys = _cursor.getString(_cursorIndexOfStreamKeys);
        }
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsProtected);
        // Any nonzero stored value means protected, for example 1 gives true and 0 gives false.
        _result.mIsProtected = _tmp != 0;
        if (_cursor.isNull(_cursorIndexOfOfflineKeysetId)) {
          _result.mOfflineKeysetId = null;
        } else {
          _result.mOfflineKeysetId = _cursor.getBlob(_cursorIndexOfOfflineKeysetId);
        }
        if (_cursor.isNull(_cursorIndexOfPrmContentId)) {
          _result.mPrmContentId = null;
        } else {
          _result.mPrmContentId = _cursor.getString(_cursorIndexOfPrmContentId);
        }
        if (_cursor.isNull(_cursorIndexOfPrmSyntax)) {
          _result.mPrmSyntax = null;
        } else {
          _result.mPrmSyntax = _cursor.getString(_cursorIndexOfPrmSyntax);
        }
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
