package dorsafen.otv.sdk.offline;

/**
 * Callbacks for download events; each method carries the affected item or its identifier.
 */
public interface OTVDownloadListener {
    /**
     * Called when state of the download changes.
     *
     * @param otvDownload The download item that changed.
     * @param state new download state of the passed download item
     */
    void onDownloadStateChange(OTVDownloadItem otvDownload, OTVDownloadState state);

    /**
     * Called when progress of the download changes.
     *
     * @param otvDownload The download item that changed.
     * @param progress new download progress of the passed download item
     */
    void onDownloadProgress(OTVDownloadItem otvDownload,float progress);
    /**
     * Called when a download is removed.
     *
     * @param id identifier of the removed download
     */
    void onDownloadRemoved(String id);
}
