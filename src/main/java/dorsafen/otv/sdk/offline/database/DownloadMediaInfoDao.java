/*
 * Declares the Room data access calls for MediaInfo rows: an insert and an update that ignore
 * constraint conflicts, a delete and a select by downloadAssetId, and a count by infoid.
 */
package dorsafen.otv.sdk.offline.database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

import dorsafen.otv.sdk.offline.OTVDownloadMediaInfo;

@Dao
public interface DownloadMediaInfoDao {
    /**
     * Returns the new row id, or -1 when the IGNORE strategy skipped the row.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    long insertMediaInfo(final OTVDownloadMediaInfo downloadItem);

    @Update(onConflict = OnConflictStrategy.IGNORE)
    void updateMediaInfo(final OTVDownloadMediaInfo downloadItem);

    @Query("DELETE FROM MediaInfo WHERE downloadAssetId = :assetId")
    void deleteWithAssetId(long assetId);

    @Query("SELECT * FROM MediaInfo WHERE downloadAssetId = :assetId")
    List<OTVDownloadMediaInfo> getMediaInfoByDownloadAssetId(long assetId);

    @Query("SELECT COUNT(*) FROM MediaInfo WHERE infoid = :id")
    public int getMediaInfoCountWithId(long id);
}
