/*
 * Runs one blocking segment download on its own thread, forwarding progress to the owning
 * DownloadItemImpl and reporting completion, I/O failure or pause back to it. The item is held
 * weakly, so if it has been collected, run and onProgress log and return without acting.
 * cancelDownload only raises a flag that suppresses the completion callback; it does not stop the
 * downloader.
 */
package dorsafen.otv.sdk.offline.impl;

import com.google.android.exoplayer2.offline.Downloader;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.CancellationException;

import dorsafen.otv.sdk.OTVLog;
import dorsafen.otv.sdk.offline.OTVDownloadState;

class DownloadThread extends Thread implements Downloader.ProgressListener {
    private final WeakReference<DownloadItemImpl> mDownloadItemImp;
    private final Downloader mDownloader;
    /**
     * volatile so a flag set from another thread is seen by run once download returns.
     */
    private volatile boolean mIsCancelled = false;
    private static final String TAG = "DownloadThread";

    public DownloadThread(DownloadItemImpl itemImpl, Downloader downloader) {
        mDownloadItemImp = new WeakReference<DownloadItemImpl>(itemImpl);
        mDownloader = downloader;
    }

    public void cancelDownload() {
        mIsCancelled = true;
    }

    @Override
    public void run() {
        OTVLog.i(TAG, "Enter");

        DownloadItemImpl downloadItemImpl = mDownloadItemImp.get();

        if (downloadItemImpl == null) {
            OTVLog.e(TAG, "Leave with the DownloadItemImpl object is invalid");
            return;
        }

        try {
            OTVLog.i(TAG, "Started downloading segments...");
            // Blocks until every segment is fetched or an exception ends it; progress arrives
            // meanwhile through onProgress.
            mDownloader.download(this);
            if (!mIsCancelled) {
                OTVLog.i(TAG, "Finished downloading segments...");
                downloadItemImpl.handleDownloadComplete();
            }
            OTVLog.i(TAG, "Leave");
        } catch (IOException ioe) {
            OTVLog.w(TAG, "IOException = " + ioe.getMessage());
            downloadItemImpl.handleDownloadException(ioe);
            OTVLog.w(TAG, "Leave");
        } catch (InterruptedException ie) {
            // Restores the interrupt status that the exception cleared, then reports the
            // interruption as a pause, the same as a cancellation below.
            Thread.currentThread().interrupt();
            downloadItemImpl.updateState(OTVDownloadState.STATE_PAUSED);
            OTVLog.w(TAG, "Leave with interruptedException = " + ie.getMessage());
        } catch (CancellationException e) {
            downloadItemImpl.updateState(OTVDownloadState.STATE_PAUSED);
            OTVLog.w(TAG, "Leave (cancelled)");
        }
    }

    @Override
    public void onProgress(long contentLength, long bytesDownloaded, float percentDownloaded) {
        OTVLog.d(TAG, "Enter");

        DownloadItemImpl downloadItemImpl = mDownloadItemImp.get();

        if (downloadItemImpl == null) {
            OTVLog.e(TAG, "Leave with the DownloadItemImpl object is invalid");
            return;
        }

        downloadItemImpl.updateDownloadProgress(contentLength, bytesDownloaded, percentDownloaded);

        OTVLog.d(TAG, "Leave");

    }
}
