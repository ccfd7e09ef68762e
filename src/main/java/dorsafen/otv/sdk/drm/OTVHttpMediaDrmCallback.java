/*
 * Fetches DRM licenses by POSTing the key request data to a license server through the inherited
 * executePost. The URL comes from the key request and falls back to the default given at
 * construction. Requests for the PLAYREADY_UUID scheme get SOAP headers and prefer the default
 * URL. Each attempt is recorded on the event timeline as start, then success or failure.
 */
package dorsafen.otv.sdk.drm;

import android.annotation.TargetApi;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.drm.MediaDrmCallbackException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import dorsafen.otv.sdk.OTVLog;
import dorsafen.otv.sdk.statistics.OTVEvent;
import dorsafen.otv.sdk.statistics.OTVEventTimeline;

/**
 * Implementation of {@link com.google.android.exoplayer2.drm.MediaDrmCallback} for http method.
 */
@TargetApi(18)
public final class OTVHttpMediaDrmCallback extends OTVCommonMediaDrmCallback{

    /**
     * @param defaultLicenseUrl      The default license URL. Used in cases where no
     *                               URL is provided by the {@link ExoMediaDrm.KeyRequest}.
     */
    public OTVHttpMediaDrmCallback(String defaultLicenseUrl) {
        super(defaultLicenseUrl);
        OTVLog.i("OTVHttpMediaDrmCallback", "Enter & Leave");
    }

    @Override
    public byte[] executeKeyRequest(UUID uuid, ExoMediaDrm.KeyRequest request)
            throws MediaDrmCallbackException {
        OTVLog.i("OTVHttpMediaDrmCallback", "Enter");

        String url = request.getLicenseServerUrl();
        // An empty server URL from the request falls back to the default, which may itself be null
        // or empty.
        if (url.isEmpty()) {
            url = mDefaultLicenseUrl;
        }
        OTVLog.i("OTVHttpMediaDrmCallback", "licenseServerUrl = " + url);

        Map<String, String> requestProperties = new HashMap<>();
        // Copied for each call so the scheme-specific headers added below never enter the shared
        // property map.
        requestProperties.putAll(mKeyRequestProperties);

        if (uuid.equals(C.PLAYREADY_UUID)) {
            // For this scheme a non-empty default URL takes precedence over the URL carried by the
            // request.
            if (mDefaultLicenseUrl != null && !mDefaultLicenseUrl.isEmpty()) {
                 url = mDefaultLicenseUrl;
            }

            // Put after the copy, so these replace any same-named properties the caller set.
            requestProperties.put("Content-Type", "text/xml");
            requestProperties.put("SOAPAction",
                    "http://schemas.microsoft.com/DRM/2007/03/protocols/AcquireLicense");
        }

        byte[] response;
        try {
            OTVEventTimeline.addToTimeline("LICENCE_REQUEST", "key_request_start",
                    OTVEvent.buildEventExtraJson(url, null));
            response = executePost(url, request.getData(), requestProperties);
            OTVEventTimeline.addToTimeline("LICENCE_REQUEST", "key_request_success",
                    OTVEvent.buildEventExtraJson(url, null));
        } catch (IOException e) {
            OTVEventTimeline.addToTimeline("LICENCE_REQUEST", "key_request_failure",
                    OTVEvent.buildEventExtraJson(url, e.getMessage()));
            // The original IOException, including its message, becomes the cause of the thrown
            // exception.
            throw generateDrmCBException(e);
        }

        OTVLog.i("OTVHttpMediaDrmCallback", "Leave");
        return response;
    }

}
