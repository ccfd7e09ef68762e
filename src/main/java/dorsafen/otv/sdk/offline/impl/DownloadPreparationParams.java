/*
 * Carries the item, DRM callback, optional semaphore and result flag for prepare and
 * license-renewal messages.
 */
package dorsafen.otv.sdk.offline.impl;

import java.util.concurrent.Semaphore;

import dorsafen.otv.sdk.drm.OTVMediaDrmCallback;
import dorsafen.otv.sdk.offline.OTVDownloadItem;

///// Internal class
class DownloadPreparationParams {
    OTVDownloadItem downloadItem;
    OTVMediaDrmCallback mediaDrmCallback;
    Semaphore mSemaphore;
    boolean mResult;        //Used for license download
}
