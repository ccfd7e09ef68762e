package dorsafen.otv.sdk.offline.database;

import androidx.annotation.NonNull;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Transaction;
import androidx.room.Update;

import java.util.List;

import dorsafen.otv.sdk.offline.OTVDownloadItem;

/**
 * Room DAO for download items. It also holds the orphan cleanup queries that cross all three
 * tables.
 */
@Dao
public abstract class DownloadItemDao {
	/**
	 * With IGNORE, a conflicting insert is skipped, and Room then returns -1 instead of a row id.
	 */
	@Insert(onConflict = OnConflictStrategy.IGNORE)
	/**
	 * Inserts the supplied item into the DB.
	 * @param downloadItem the item to insert.
	 * @return the row id of the item
	 */
	public abstract long insertDownload(@NonNull OTVDownloadItem downloadItem);

	/**
	 * Returns all download items in the DB.
	 * @return a list of download items in the DB.
	 */
	@Transaction
	@Query("SELECT * FROM download_item WHERE local_uri IS NOT NULL AND local_uri != ''")
	public abstract List<OTVDownloadItem> getDownloads();

	/**
	 * Returns the number of downloads this uuid has in the DB
	 * @param uuid the uuid of the downloaded files
	 * @return a number >= 0 of how many downloads match the supplied uuid
	 */
	@Query("SELECT COUNT(*) FROM download_item WHERE uuid = :uuid")
	public abstract int getDownloadCountForUUID(@NonNull String uuid);

	/**
	 * Deletes the download passed in
	 * @param downloadItem the item to delete
	 */
	@Delete
	public abstract void deleteDownload(@NonNull OTVDownloadItem downloadItem);

	/**
	 * Updates the download item passed in in the DB.
	 * @param downloadItem the item to update.
	 */
	@Update
	public abstract void updateDownload(@NonNull OTVDownloadItem downloadItem);

	/**
	 * Deletes all the download assets that have no media entries, called from the deleteDownloadsWithNoStreamKeys call
	 */
	@Query("DELETE FROM download_assets Where id not in (select downloadAssetId from MediaInfo)")
	public abstract void deleteAssetWithNoStreamKeys();

	/**
	 * Deletes all media data that doesn't have a downloaded asset attached
	 */
	@Query("DELETE FROM MediaInfo Where downloadAssetId not in (select id from download_assets)")
	public abstract void deleteMediaInfoWithNoStreamKeys();

	/**
	 * Deletes all download item rows that don't have any download asset attached, called from the deleteDownloadsWithNoStreamKeys call
	 */
	@Query("DELETE FROM download_item Where id not in (select download_item_id from download_assets)")
	public abstract void deleteItemsWithNoAsset();

	/**
	 * Removes orphaned media info, then assets without media info, then download items without assets
	 */
	@Transaction
	public void deleteDownloadsWithNoStreamKeys() {
		// The order matters here. Media rows without an asset are removed first, then assets left
		// without media rows, and last, items left without assets. Because of this order, one pass
		// cascades upward through all three tables. Deleting child rows before parents also keeps
		// the foreign keys satisfied, since they are enforced with NO ACTION. The @Transaction
		// makes the three deletes all succeed or all fail together.
		deleteMediaInfoWithNoStreamKeys();
		deleteAssetWithNoStreamKeys();
		deleteItemsWithNoAsset();
	}
}
