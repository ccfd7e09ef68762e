/*
 * Runs download commands posted as messages on the looper passed in, so the handler's own work for
 * each command happens one at a time on that looper's thread, in posting order. Prepare (16) and
 * recover (20) build a DASH or HLS downloader from the item's content type and add it to the
 * shared mStreamDownloaders list. Start, pause, resume, remove and license renewal (17–19, 21, 22)
 * look that downloader up by the item's UUID and forward the call. A command for a UUID not in the
 * list is logged and dropped.
 */
package dorsafen.otv.sdk.offline.impl;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.List;

import dorsafen.otv.sdk.OTVLog;
import dorsafen.otv.sdk.drm.OTVMediaDrmCallback;
import dorsafen.otv.sdk.offline.OTVDownloadItem;
import dorsafen.otv.sdk.offline.OTVDownloadListener;

class DownloadMessageHandler extends Handler {

    private static final String TAG = "DownloadMessageHandler";

    private final Context mContext;
    private final OTVDownloadListener mInternalListener;
    /**
     * Shared with whoever created this handler; prepare and recover add entries, remove drops
     * them, and every lookup scans it.
     */
    private final List<DownloadItemImpl> mStreamDownloaders;

    public DownloadMessageHandler(Context context, Looper handlerThreadLooper, OTVDownloadListener listener, List<DownloadItemImpl> downloaders) {
        super(handlerThreadLooper);
        mContext = context;
        mInternalListener = listener;
        mStreamDownloaders = downloaders;
    }

    @Override
    public void handleMessage(Message msg) {
        OTVLog.i(TAG, "Enter with msg.what = " + msg.what);

        // msg.obj must match each case's cast: DownloadPreparationParams for 16 and 22,
        // OTVDownloadItem for the rest; any other type throws ClassCastException on the looper
        // thread. Unknown codes are ignored.
        switch (msg.what) {
            case 16: // prepare
                handlePrepareMessage((DownloadPreparationParams) msg.obj);
                break;
            case 17: // start
                handleStartDownloadMessage((OTVDownloadItem) msg.obj, msg);
                break;
            case 18: // pause
                handlePauseDownloadMessage((OTVDownloadItem) msg.obj);
                break;
            case 19: // remove
                handleRemoveDownloadMessage((OTVDownloadItem) msg.obj);
                break;
            case 20: // recover
                handleRecoverDownloadMessage((OTVDownloadItem) msg.obj);
                break;
            case 21: // resume
                handleResumeDownloadMessage((OTVDownloadItem) msg.obj);
                break;
            case 22: // renew license
                handleDownloadLicenseMessage((DownloadPreparationParams) msg.obj);
                break;
            default:
                break;
        }

        OTVLog.i(TAG, "Leave");
    }

    private void handleResumeDownloadMessage(OTVDownloadItem item) {
        DownloadItemImpl streamDownloader = getDownloaderByUUID(item.getUUID(), mStreamDownloaders);
        if (streamDownloader == null) {
            OTVLog.i(TAG, "no valid streamDownloader, should not happen ...");
            return;
        }

        streamDownloader.resumeDownload();

    }

    private void handleRecoverDownloadMessage(OTVDownloadItem dlItem) {
        DownloadItemImpl streamDownloader = createDownloadItemImpl(dlItem, null);
        if (streamDownloader != null) {
            // Listed before setup so later messages for this UUID find it; unlike prepare, no DRM
            // callback is available, so the downloader is built with null.
            mStreamDownloaders.add(streamDownloader);
            streamDownloader.setupDownloadItemImp();
        } else {
            OTVLog.w(TAG, "Content type not supported");
        }

    }

    private void handleRemoveDownloadMessage(OTVDownloadItem dlItem) {
        DownloadItemImpl streamDownloader = getDownloaderByUUID(dlItem.getUUID(), mStreamDownloaders);
        if (streamDownloader == null) {
            OTVLog.i(TAG, "no valid streamDownloader, should not happen ...");
            return;
        }

        // The downloader removes its data first and only then leaves the list, so later messages
        // for this UUID are dropped.
        streamDownloader.removeDownload();

        mStreamDownloaders.remove(streamDownloader);
    }

    private void handlePrepareMessage(DownloadPreparationParams params) {
        DownloadItemImpl streamDownloader = createDownloadItemImpl(params.downloadItem, params.mediaDrmCallback);
        if (streamDownloader != null) {
            // Listed before loadManifest runs, so a start message posted after prepare resolves to
            // this downloader.
            mStreamDownloaders.add(streamDownloader);
            streamDownloader.loadManifest();
        } else {
            OTVLog.w(TAG,"Could not recover download");
        }
    }

    private void handleStartDownloadMessage(OTVDownloadItem dlItem, Message msg) {
        DownloadItemImpl streamDownloader = getDownloaderByUUID(dlItem.getUUID(), mStreamDownloaders);
        if (streamDownloader == null) {
            OTVLog.i(TAG, "no valid streamDownloader, should not happen ...");
            return;
        }
        streamDownloader.startDownload(msg.arg2);
    }

    private void handlePauseDownloadMessage(OTVDownloadItem dlItem) {
        DownloadItemImpl streamDownloader = getDownloaderByUUID(dlItem.getUUID(), mStreamDownloaders);
        if (streamDownloader == null) {
            OTVLog.i(TAG, "no valid streamDownloader, should not happen ...");
            return;
        }

        streamDownloader.pauseDownload();
    }

    /**
     * Returns the first downloader whose item UUID equals the given one, or null when none does,
     * e.g. after a remove.
     */
    private DownloadItemImpl getDownloaderByUUID(String downloadUUID, List<DownloadItemImpl> streamDownloaders) {
        for (DownloadItemImpl downloadItem : streamDownloaders) {
            if (downloadItem.getDlItem().getUUID().equals(downloadUUID)) {
                return downloadItem;
            }
        }

        return null;
    }

    /**
     * Returns null for any content type other than 0 or 1; both callers then log and add nothing
     * to the list.
     */
    protected DownloadItemImpl createDownloadItemImpl(OTVDownloadItem dlItem, OTVMediaDrmCallback mediaDrmCallback) {
        DownloadItemImpl downloadItemImpl = null;

        // content type 1 is DASH, 0 is HLS
        if (dlItem.getContentType() == 1) {
            downloadItemImpl = new DashDownloadItemImpl(mContext, dlItem, mediaDrmCallback, mInternalListener);
        }else if (dlItem.getContentType() == 0) {
                downloadItemImpl = new HlsDownloadItemImpl(mContext, dlItem, mediaDrmCallback, mInternalListener);
        }else {
            OTVLog.w(TAG, "Create download item failed for content type " + dlItem.getContentType());
        }

        return downloadItemImpl;
    }

    private void handleDownloadLicenseMessage(DownloadPreparationParams params) {
        DownloadItemImpl streamDownloader = getDownloaderByUUID(params.downloadItem.getUUID(), mStreamDownloaders);
        if (streamDownloader == null) {
            OTVLog.i(TAG, "no valid streamDownloader, should not happen ...");
        } else {
            // mResult is written only when a downloader exists; otherwise it keeps the value the
            // caller set.
            params.mResult = streamDownloader.renewLicense(params.mediaDrmCallback);
        }

        // Released after mResult is written, even when no downloader was found, so a thread
        // blocked in acquire always wakes; the semaphore's release-acquire ordering makes that
        // write visible to it.
        if (params.mSemaphore != null) {
            params.mSemaphore.release();
        }
    }
}
