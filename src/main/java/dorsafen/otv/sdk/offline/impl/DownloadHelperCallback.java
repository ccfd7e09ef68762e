/*
 * Forwards DownloadHelper preparation results to the download item that created it, calling
 * handlePreparedEvent on success and handleDownloadException on an I/O error. The item is held
 * through a weak reference, so once it has been collected both events are logged and dropped.
 */
package dorsafen.otv.sdk.offline.impl;

import com.google.android.exoplayer2.offline.DownloadHelper;

import java.io.IOException;
import java.lang.ref.WeakReference;

import dorsafen.otv.sdk.OTVLog;

class DownloadHelperCallback implements DownloadHelper.Callback {

    private WeakReference<DownloadItemImpl> mDownloadItemImp;

    DownloadHelperCallback(DownloadItemImpl downloadItem) {
        mDownloadItemImp = new WeakReference<>(downloadItem);
    }

    @Override
    public void onPrepared(final DownloadHelper helper) {
        OTVLog.i("DLHelperCallback", "Enter");
        final DownloadItemImpl dlItemImp;
        if ((dlItemImp = mDownloadItemImp.get()) == null) {
            OTVLog.e("DLHelperCallback", "Leave with the DownloadItemImpl object is invalid");
            return;
        }

        dlItemImp.handlePreparedEvent(helper);
        OTVLog.i("DLHelperCallback", "Leave");
    }

    @Override
    public void onPrepareError(DownloadHelper helper, IOException e) {
        OTVLog.e("DLHelperCallback", "Enter with IOException = " + e.getMessage());
        final DownloadItemImpl dlItemImp;
        if ((dlItemImp = mDownloadItemImp.get()) == null) {
            OTVLog.e("DLHelperCallback", "Leave with the DownloadItemImpl object is invalid");
            return;
        }

        dlItemImp.handleDownloadException(e);
        OTVLog.e("DLHelperCallback", "Leave");
    }
}
