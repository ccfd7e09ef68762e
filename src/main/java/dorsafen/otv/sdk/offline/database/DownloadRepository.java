/*
 * Keeps the offline download records in the local download database as three linked tables: a
 * download item, its single asset and that asset's media infos. Inserts go top down, writing the
 * item first and passing each generated row id into the child that points at it; the ids are also
 * written back into the passed objects. Updates and deletes first look the item up by uuid and
 * return false when it is missing, while reads rebuild the same object tree from the rows. All
 * three DAOs come from the one database instance obtained in the constructor.
 */
package dorsafen.otv.sdk.offline.database;

import android.content.Context;

import java.util.List;

import dorsafen.otv.sdk.OTVLog;
import dorsafen.otv.sdk.offline.OTVDownloadAsset;
import dorsafen.otv.sdk.offline.OTVDownloadItem;
import dorsafen.otv.sdk.offline.OTVDownloadMediaInfo;

public class DownloadRepository {

    private DownloadItemDao mDownloadItemDao;
    private DownloadAssetDao mDownloadAssetDao;
    private DownloadMediaInfoDao mMediaInfoDao;

    /**
     * The DAOs are fetched once here and reused by every call, so each repository works against
     * the database returned by DownloadDatabase.getDatabase for this context.
     */
    public DownloadRepository(Context context) {
        DownloadDatabase db = DownloadDatabase.getDatabase(context);
        mDownloadItemDao = db.downloadItemDao();
        mDownloadAssetDao = db.downloadAssetDao();
        mMediaInfoDao = db.downloadMediaInfoDao();
    }

    /**
     * Returns true only when both the item row and its asset row were written; an item whose asset
     * is null is still inserted but reports false.
     */
    public boolean insertDownloadItem(OTVDownloadItem item) {
        OTVLog.d("DownloadRepository", "Enter with uri = " + item.uri);
        boolean result = false;

        // The uuid is the duplicate key: a second insert with the same uuid writes nothing and
        // returns false, even if its uri or asset differ.
        if (downloadItemExists(item.uuid)) {
            OTVLog.w("DownloadRepository", "Leave with download item has existed");
            return result;
        }

        long insertedItemId = mDownloadItemDao.insertDownload(item);
        // The generated id is stored on the item because getDownloadItems and deleteDownloadItem
        // later use item.id to find the asset rows.
        item.id = insertedItemId;
        OTVDownloadAsset asset = item.getAsset();

        // A non-positive id is taken as a failed item insert, so no asset row is written that
        // would point at it.
        if (insertedItemId > 0 && asset != null) {
            // The asset row is linked to its item by this id, which
            // getDownloadAssetByDownloadItemId later queries on.
            asset.mDownloadItemId = insertedItemId;
            long insertedAssetId = mDownloadAssetDao.insertAsset(asset);
            asset.mId = insertedAssetId;
            // The result of adding the media infos does not affect the returned value
            addMediaInfos(asset, insertedAssetId);

            result = true;
        } else {
            OTVLog.w("DownloadRepository", "insert Download Item to DB failed!");
        }
        OTVLog.d("DownloadRepository", "Leave - " + result);
        return result;
    }

    /**
     * Writes every media info of the asset, each tagged with assetId, and fills in its row id;
     * returns false when assetId is not positive (the asset insert failed) or when a media info
     * insert fails.
     */
    private boolean addMediaInfos(OTVDownloadAsset asset, long assetId) {
        OTVLog.d("DownloadRepository", "Enter");
        boolean result = true;
        OTVDownloadMediaInfo[] mediaInfos = asset.getMediaInfo();

        if (assetId > 0) {
            if (mediaInfos != null && mediaInfos.length > 0) {
                for (OTVDownloadMediaInfo mediaInfo: mediaInfos) {
                    mediaInfo.mDownloadAssetId = assetId;
                    long insertedMediaInfoId = mMediaInfoDao.insertMediaInfo(mediaInfo);
                    // Stops at the first failed insert: the media infos written before it stay in
                    // the table, and the ones after it are never written and keep their old asset
                    // id and row id.
                    if (insertedMediaInfoId < 0) {
                        OTVLog.e("DownloadRepository", "insert Media Info to DB failed!");
                        result = false;
                        break;
                    }
                    mediaInfo.mId = insertedMediaInfoId;
                }
            }
        } else {
            OTVLog.w("DownloadRepository", "insert Asset to DB failed!");
            result = false;
        }
        OTVLog.d("DownloadRepository", "Leave - " + result);
        return result;
    }

    /**
     * True means the item existed when looked up by uuid and the update call was made; an unknown
     * uuid returns false and writes nothing.
     */
    public boolean updateDownloadItem(OTVDownloadItem item) {
        OTVLog.d("DownloadRepository", "Enter");
        boolean result;
        if (!downloadItemExists(item.uuid)) {
            OTVLog.w("DownloadRepository", "Leave with download item does not exist");
            return false;
        } else {
            mDownloadItemDao.updateDownload(item);
            result = true;
        }
        OTVLog.d("DownloadRepository", "Leave");
        return result;
    }

    /**
     * Writes back only media infos whose mSelected flag is set; unselected ones are left untouched
     * and are not checked for existence.
     */
    public boolean updateMediaInfo(OTVDownloadItem item) {
        OTVLog.d("DownloadRepository", "Enter");
        boolean result;
        if (!downloadItemExists(item.uuid)) {
            OTVLog.w("DownloadRepository", "Leave with download item does not exist");
            return false;
        } else {
            OTVDownloadAsset asset = item.getAsset();
            if (asset == null) {
                OTVLog.w("DownloadRepository", "Leave with Asset is invalid");
                return false;
            }

            // The asset is matched by its row id mId, so the asset must carry the id filled in by
            // insertDownloadItem or getDownloadItems.
            if (!downloadAssetExists(asset.mId)) {
                OTVLog.e("DownloadRepository", "Leave with assetID does not exist");
                return false;
            }

            OTVDownloadMediaInfo[] mediaInfos = asset.getMediaInfo();
            if (mediaInfos != null) {
                for (OTVDownloadMediaInfo mediaInfo: mediaInfos) {
                    if (mediaInfo.mSelected) {
                        // Each selected media info is checked just before its own update, so on a
                        // missing row the selected entries earlier in the array have already been
                        // written when false is returned.
                        if (!mediaInfoExists(mediaInfo.mId)) {
                            OTVLog.e("DownloadRepository", "Leave - The media info does not exist with assetId = "
                                    + mediaInfo.mDownloadAssetId);
                            return false;
                        }
                        mMediaInfoDao.updateMediaInfo(mediaInfo);
                    }
                }
            }
            // A null media info array counts as success, as do an empty array or one with nothing
            // selected.
            result = true;
        }
        OTVLog.d("DownloadRepository", "Leave - " + result);
        return result;
    }

    /**
     * Both the item uuid and the asset row id must exist before the asset row is rewritten from
     * item.getAsset().
     */
    public boolean updateAsset(OTVDownloadItem item) {
        OTVLog.d("DownloadRepository", "Enter");
        boolean result;
        if (!downloadItemExists(item.uuid)) {
            OTVLog.w("DownloadRepository", "Leave with download item does not exist");
            result = false;
        } else if (!downloadAssetExists(item.getAsset().mId)) {
            OTVLog.w("DownloadRepository", "Leave with assetID does not exist");
            result = false;
        } else {
            mDownloadAssetDao.updateAsset(item.getAsset());
            result = true;
        }
        return result;
    }

    /**
     * Rows are removed bottom up, media infos by asset id, then assets by item id, then the item,
     * so no child row is left pointing at a removed parent; item.id and the asset's mId must
     * already hold database ids.
     */
    public boolean deleteDownloadItem(OTVDownloadItem item) {
        boolean result;
        if (downloadItemExists(item.uuid)) {
            long itemId = item.id;
            long assetId = item.mAsset.mId;
            mMediaInfoDao.deleteWithAssetId(assetId);
            mDownloadAssetDao.deleteWithItemId(itemId);
            mDownloadItemDao.deleteDownload(item);
            result = true;
        } else {
            OTVLog.w("DownloadRepository", "Leave with download item does not exist");
            result = false;
        }
        return result;
    }

    /**
     * Existence helpers treat any count above zero as present, so duplicate rows still count as
     * one match.
     */
    private boolean downloadItemExists(String uuid) {
        OTVLog.d("DownloadRepository", "Enter");
        boolean result = mDownloadItemDao.getDownloadCountForUUID(uuid) > 0;
        OTVLog.d("DownloadRepository", "Leave - " + result);
        return result;
    }

    private boolean downloadAssetExists(long assetId) {
        OTVLog.d("DownloadRepository", "Enter");
        boolean result = mDownloadAssetDao.getAssetCountWithId(assetId) > 0;
        OTVLog.d("DownloadRepository", "Leave - " + result);
        return result;
    }

    private boolean mediaInfoExists(long mediaInfoId) {
        OTVLog.d("DownloadRepository", "Enter");
        boolean result = mMediaInfoDao.getMediaInfoCountWithId(mediaInfoId) > 0;
        OTVLog.d("DownloadRepository", "Leave - " + result);
        return result;
    }

    public void removeDownloadsWithoutStreamKeys() {
        mDownloadItemDao.deleteDownloadsWithNoStreamKeys();
    }

    /**
     * Returns every stored item, each with its asset and that asset's media infos loaded in extra
     * queries, one pair per item.
     */
    public List<OTVDownloadItem> getDownloadItems() {
        OTVLog.d("DownloadRepository", "Enter");

        List<OTVDownloadItem> downloadItems = mDownloadItemDao.getDownloads();

        // Each item is given its asset and media infos from the database, so the returned objects
        // match what insertDownloadItem stored. An item with no asset row keeps the empty asset it
        // was built with.
        for (OTVDownloadItem item: downloadItems) {
            OTVDownloadAsset asset = mDownloadAssetDao.getDownloadAssetByDownloadItemId(item.id);
            if (asset != null) {
                // The media info list is turned into an array; an asset with no media info rows
                // gets an empty array rather than null.
                asset.mMediasInfo =
                        mMediaInfoDao.getMediaInfoByDownloadAssetId(asset.mId)
                                     .toArray(new OTVDownloadMediaInfo[0]);
                item.mAsset = asset;
            }
        }
        OTVLog.d("DownloadRepository", "Leave");
        return downloadItems;
    }
}
