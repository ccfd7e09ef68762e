/*
 * Fans each download event out to every registered app listener; for a removal it also first drops
 * the matching item from the shared item list. Both lists come from the manager, so it sees later
 * changes to them.
 */
package dorsafen.otv.sdk.offline.impl;

import java.util.Collections;
import java.util.List;

import dorsafen.otv.sdk.OTVLog;
import dorsafen.otv.sdk.offline.OTVDownloadItem;
import dorsafen.otv.sdk.offline.OTVDownloadListener;
import dorsafen.otv.sdk.offline.OTVDownloadState;

public class DownloadListenerInnerImpl implements OTVDownloadListener {

    private List<OTVDownloadListener> mListeners;
    private List<OTVDownloadItem> mDlItems;

    public DownloadListenerInnerImpl(List<OTVDownloadListener> listeners, List<OTVDownloadItem> dlItems) {

        // An unmodifiable view over the caller's list, so listeners added to that list later are
        // still reached, and the synchronized blocks below lock on this view.
        mListeners = (listeners != null) ? Collections.unmodifiableList(listeners) : null;
        mDlItems = dlItems;
    }

    @Override
    public void onDownloadStateChange(OTVDownloadItem item, OTVDownloadState state) {

        OTVLog.i("DLInnerImpl",
                "Enter with DownloadItem.UUID = " + item.getUUID() + ",state = " + state);

        synchronized (mListeners) {
            for (OTVDownloadListener listener : mListeners) {
                listener.onDownloadStateChange(item, state);
            }
        }

        OTVLog.i("DLInnerImpl", "Leave");
    }

    @Override
    public void onDownloadProgress(OTVDownloadItem item, float progress) {

        OTVLog.i("DLInnerImpl",
                "Enter with xDownloadItem.UUID = " + item.getUUID() + ",progress = " + progress);

        synchronized (mListeners) {
            for (OTVDownloadListener listener : mListeners) {
                listener.onDownloadProgress(item, progress);
            }
        }

        OTVLog.i("DLInnerImpl", "Leave");
    }

    @Override
    public void onDownloadRemoved(String uuid) {

        OTVLog.i("DLInnerImpl",
                "Enter with xDownloadItem.UUID = " + uuid);

        // The item leaves the shared list before listeners are told, so they see the list without
        // it; an unknown uuid only notifies them.
        OTVDownloadItem item = getDlItemByUUID(uuid, mDlItems);

        if (item != null) {
            mDlItems.remove(item);
        }

        synchronized (mListeners) {
            for (OTVDownloadListener listener : mListeners) {
                listener.onDownloadRemoved(uuid);
            }
        }

        OTVLog.i("DLInnerImpl", "Leave");
    }

    private OTVDownloadItem getDlItemByUUID(String uuid, List<OTVDownloadItem> dlItems)
    {
        // Returns the first item whose UUID matches, or null when there is none.
        for (OTVDownloadItem item : dlItems) {

            if (item.getUUID().equals(uuid)) {
                return item;
            }
        }

        return null;
    }
}
