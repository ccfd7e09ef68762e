/*
 * Room data-access contract for rows of the download_assets table, which are keyed by id and
 * grouped by download_item_id; Room generates the implementation from these annotations.
 */
package dorsafen.otv.sdk.offline.database;

import static androidx.room.OnConflictStrategy.IGNORE;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import dorsafen.otv.sdk.offline.OTVDownloadAsset;

@Dao
public interface DownloadAssetDao
{

    /**
     * With IGNORE, a conflicting row is skipped rather than replacing the stored one, and Room
     * then returns -1 instead of a row id.
     */
    @Insert(onConflict = IGNORE)
    long insertAsset(OTVDownloadAsset obj);

    @Update
    void updateAsset(OTVDownloadAsset obj);

    @Query("DELETE FROM download_assets WHERE download_item_id = :itemId")
    void deleteWithItemId(long itemId);

    @Query("SELECT COUNT(*) FROM download_assets WHERE id = :id")
    int getAssetCountWithId(long id);

    /**
     * LIMIT 1 means that when several assets share one item id, just the first row SQLite yields
     * is returned; the result is null when none match.
     */
    @Query("SELECT * from download_assets WHERE download_item_id = :downloadItemId LIMIT 1")
    OTVDownloadAsset getDownloadAssetByDownloadItemId(long downloadItemId);
}
