/*
 * Acquires offline Widevine licenses for DASH content. getFormatWithDrmInitData loads a period's
 * format carrying DRM init data, and isAssetProtected checks whether that data is present.
 * downloadLicense passes the format to an OfflineLicenseHelper built by createOfflineLicenseHelper
 * and releases the helper afterwards. A null result means no license or no protection; errors are
 * thrown as exceptions.
 */
package dorsafen.otv.sdk.offline.impl;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager;
import com.google.android.exoplayer2.drm.DrmSession;
import com.google.android.exoplayer2.drm.DrmSessionEventListener;
import com.google.android.exoplayer2.drm.FrameworkMediaDrm;
import com.google.android.exoplayer2.drm.OfflineLicenseHelper;
import com.google.android.exoplayer2.source.dash.DashUtil;
import com.google.android.exoplayer2.source.dash.manifest.Period;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;

import java.io.IOException;
import java.util.HashMap;

import dorsafen.otv.sdk.OTVLog;
import dorsafen.otv.sdk.drm.OTVMediaDrmCallback;

public class OfflineLicenseDownloader {
    /**
     * When set, createOfflineLicenseHelper returns this instance instead of building one, whatever
     * callback is passed.
     */
    private static OfflineLicenseHelper mInjectedOfflineLicenseHelper = null;

    public static OfflineLicenseHelper createOfflineLicenseHelper(OTVMediaDrmCallback mediaDrmCallback) {

        OTVLog.i("OfflineLicenseLoader", "Enter");
        OfflineLicenseHelper offlineLicenseHelper = null;

        // A new helper is built only when a callback exists and no helper is injected; with
        // neither, null is returned.
        if ((mediaDrmCallback != null) && (mInjectedOfflineLicenseHelper == null)) {
            DefaultDrmSessionManager.Builder defaultDrmSessionManagerBld = new DefaultDrmSessionManager.Builder();
            defaultDrmSessionManagerBld.setUuidAndExoMediaDrmProvider(C.WIDEVINE_UUID, FrameworkMediaDrm.DEFAULT_PROVIDER);
            // An empty map adds no extra parameters to the key request.
            defaultDrmSessionManagerBld.setKeyRequestParameters(new HashMap<String, String>());
            // The session manager sends its key requests through mediaDrmCallback.
            offlineLicenseHelper = new OfflineLicenseHelper(defaultDrmSessionManagerBld.build(mediaDrmCallback), new DrmSessionEventListener.EventDispatcher());
        } else {
            if(mInjectedOfflineLicenseHelper != null) {
                offlineLicenseHelper = mInjectedOfflineLicenseHelper;
            } else {
                OTVLog.w("OfflineLicenseLoader", "No OTVMediaDrmCallback available to acquire license");
            }
        }

        OTVLog.i("OfflineLicenseLoader", "Leave");

        return offlineLicenseHelper;
    }

    static boolean isAssetProtected(Period period) throws IOException {
        Format formatWithDrmInitData = getFormatWithDrmInitData(period);
        // The IOException of init data that cannot be loaded reaches the caller.
        return (formatWithDrmInitData != null &&
                formatWithDrmInitData.drmInitData != null);
    }

    /**
     * Returns null when the period yields no format. Network failures while loading and DRM
     * failures during the request are thrown, not turned into null.
     */
    static byte[] downloadLicense(Period period, OTVMediaDrmCallback mediaDrmCallback)
            throws DrmSession.DrmSessionException, IOException {
        byte[] licenseKey = null;
        OTVLog.i("OfflineLicenseLoader", "Enter");

        Format formatWithDrmInitData = getFormatWithDrmInitData(period);

        if(formatWithDrmInitData != null) {
            licenseKey = downloadLicense(formatWithDrmInitData, mediaDrmCallback);
        } else {
            OTVLog.i("OfflineLicenseLoader", "No DrmInitData found");
        }

        OTVLog.i("OfflineLicenseLoader", "Leave" +
                ((licenseKey != null) ?
                        " - License acquired" :
                        " - No license acquired"));

        return licenseKey;
    }

    private static Format getFormatWithDrmInitData(Period period) throws IOException {
        Format formatWithDrmInitData = null;

        OTVLog.i("OfflineLicenseLoader", "Enter");

        try {
            DefaultHttpDataSource.Factory dataSourceFactory = new DefaultHttpDataSource.Factory();
            dataSourceFactory.setUserAgent("d2g");
            HttpDataSource dataSource = dataSourceFactory.createDataSource();
            // A network failure is logged and thrown again, so callers can tell an error from
            // an unprotected stream.
            formatWithDrmInitData = DashUtil.loadFormatWithDrmInitData(dataSource, period);
        } catch (IOException e) {
            OTVLog.e("OfflineLicenseLoader", e.getMessage());
            throw e;
        }

        OTVLog.i("OfflineLicenseLoader", "Leave");

        return formatWithDrmInitData;
    }

    private static byte[] downloadLicense(Format formatWithDrmInitData, OTVMediaDrmCallback mediaDrmCallback)
            throws DrmSession.DrmSessionException {
        byte[] licenseKey = null;

        OTVLog.i("OfflineLicenseLoader", "Enter");

        // A helper is obtained on each call and released in the finally block after success or
        // failure, an injected one included.
        OfflineLicenseHelper offlineLicenseHelper = createOfflineLicenseHelper(mediaDrmCallback);

        if(offlineLicenseHelper != null) {
            try {
                licenseKey = offlineLicenseHelper.downloadLicense(formatWithDrmInitData);
                // getLicenseDurationRemainingSec returns a pair: seconds of license time left,
                // then seconds of playback time left.
                OTVLog.i("OfflineLicenseLoader",
                        "licenseDurationRemainingSec  = " + offlineLicenseHelper.getLicenseDurationRemainingSec(licenseKey).first  +
                                ", playbackDurationRemainingSec = " + offlineLicenseHelper.getLicenseDurationRemainingSec(licenseKey).second);
            } catch (DrmSession.DrmSessionException e) {
                OTVLog.e("OfflineLicenseLoader", "downloadLicense failure with exception " + e.getMessage());
                throw e;
            } finally {
                offlineLicenseHelper.release();
            }
        } else {
            // Reached when createOfflineLicenseHelper returns null, which happens when there is no
            // callback and nothing is injected; the method then returns null rather than throwing.
            OTVLog.e("OfflineLicenseLoader", "creation of offlineLicenseHelper failure, Widevine not supported on device");
        }

        OTVLog.i("OfflineLicenseLoader", "Leave");

        return licenseKey;
    }
}
