/*
 * Holds the single manager, which on first creation cleans and loads the stored downloads, starts
 * a background HandlerThread with a DownloadMessageHandler, and posts one restore message per
 * stored item. The message handler fills mStreamDownloaders, and the inner listener fans events
 * out to mListeners and drops removed items from mDlItems.
 */
package dorsafen.otv.sdk.offline.impl;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import dorsafen.otv.sdk.OTVLog;
import dorsafen.otv.sdk.offline.OTVDownloadItem;
import dorsafen.otv.sdk.offline.OTVDownloadListener;
import dorsafen.otv.sdk.offline.database.DownloadRepository;

/**
 * A DownloadManagerImpl singleton
 */
public class DownloadManagerImpl {

    @SuppressLint("StaticFieldLeak")
    private static DownloadManagerImpl gDlManagerImplInstance;

    private final Context mContext;
    private final HandlerThread mHandlerThread;
    private final DownloadMessageHandler mDlHandler;
    /**
     * Shared with DownloadListenerInnerImpl, which reads it through an unmodifiable view.
     */
    private final List<OTVDownloadListener> mListeners = new ArrayList<>();
    private final OTVDownloadListener mInternalListener;

    private final DownloadRepository mDBRepository;

    // Filled on the handler thread and read from the app's threads, so each read sees a snapshot.
    private List<DownloadItemImpl> mStreamDownloaders = new CopyOnWriteArrayList<>();
    /**
     * The same list object that the inner listener removes items from when a download is removed.
     */
    private final List<OTVDownloadItem> mDlItems;

    public void releaseSimpleCache(OTVDownloadItem item){

        DownloadItemImpl downloadItemImp = getDownloadItemImpl(item);

        if(downloadItemImp != null) {
            downloadItemImp.releaseSimpleCache();
        }
    }

    private DownloadItemImpl getDownloadItemImpl(OTVDownloadItem item){

        DownloadItemImpl downloadItemImp = null;

        // The whole list is scanned, so the last match wins; null is returned when nothing
        // matches.
        for (DownloadItemImpl dlItemImp : mStreamDownloaders) {

            if(dlItemImp.getDlItem().getUUID().equals(item.getUUID())) {
                downloadItemImp = dlItemImp;
            }
        }

        return downloadItemImp;
    }

    private DownloadManagerImpl(Context context) {

        OTVLog.i(DownloadManagerImpl.class.getSimpleName(), "Enter");

        mContext = context;

        mDBRepository = new DownloadRepository(mContext);
        // Cleanup happens before loading, so items without saved stream keys are never restored.
        mDBRepository.removeDownloadsWithoutStreamKeys();
        mDlItems = mDBRepository.getDownloadItems();

        mInternalListener = new DownloadListenerInnerImpl(mListeners, mDlItems);

        mHandlerThread = new HandlerThread("DownloadManagerThread", Process.THREAD_PRIORITY_BACKGROUND);
        // The thread must be started before getLooper is called below.
        mHandlerThread.start();

        mDlHandler = new DownloadMessageHandler(mContext, mHandlerThread.getLooper(), mInternalListener, mStreamDownloaders);

        buildDownloadItemImpWithDownloadItem();

        OTVLog.i(DownloadManagerImpl.class.getSimpleName(), "Leave");
    }

    public static DownloadManagerImpl gGetInstance(Context context) {

        // Only the first call creates the manager; later context arguments are ignored.
        if (gDlManagerImplInstance == null) {

            gDlManagerImplInstance = new DownloadManagerImpl(context);
            OTVLog.i(DownloadManagerImpl.class.getSimpleName(), "DownloadManagerImpl object is created");
        }

        return gDlManagerImplInstance;
    }

    private void buildDownloadItemImpWithDownloadItem() {

        OTVLog.d(DownloadManagerImpl.class.getSimpleName(), "Enter (" + mDlItems.size() + " items)");

        // Add messages for all DownloadItems for processing
        for (OTVDownloadItem dlItem : mDlItems) {

            // 20: restore the DownloadItemImpl of a stored DownloadItem
            Message msg = Message.obtain(mDlHandler, 20, dlItem);
            // Each message is handled later on the handler thread, in the order posted.
            mDlHandler.sendMessage(msg);
        }

        OTVLog.d(DownloadManagerImpl.class.getSimpleName(), "Leave");
    }
}
