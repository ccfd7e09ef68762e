/*
 * Turns a MediaPlayer-style (what, extra) error pair into readable text. translate looks what up
 * in GENERAL_ERRORS, and for a known what with a nonzero extra its switch picks the detail table
 * in which extra is resolved. The result is "general: detail", or "general: extra: N" when the
 * detail table has no entry. An unknown what gives "Unknown error" whatever the extra. The tables
 * are filled once in the static block and are only read afterwards.
 */
package dorsafen.insight.agent.utils;

import android.media.MediaCodec;
import android.media.MediaPlayer;
import android.os.Build;

import com.google.android.exoplayer2.ExoPlaybackException;

import java.util.HashMap;
import java.util.Map;

public class ErrorCodeTranslator {

    private static final Map<Integer, String> GENERAL_ERRORS = new HashMap<>();
    private static final Map<Integer, String> SSM_ERRORS;
    private static final Map<Integer, String> PAK_ERRORS;
    private static final Map<Integer, String> CONNECT_ERRORS;
    private static final Map<Integer, String> CRYPTO_ERRORS;
    private static final Map<Integer, String> PLAYBACK_ERROR_TYPES;
    private static final Map<Integer, String> MEDIAPLAYER_EXTRA_ERRORS;
    private static final Map<Integer, String> DOWNLOAD_ERROR;
    private static final Map<Integer, String> DOWNLOAD_EXTRA_ERROR;

    static {
        // MEDIA_ERROR_UNKNOWN sits in the general table, so its extras go to the default branch of
        // translate.
        GENERAL_ERRORS.put(MediaPlayer.MEDIA_ERROR_UNKNOWN, "Unknown media error");
        GENERAL_ERRORS.put(-1350, "License Invalid");
        GENERAL_ERRORS.put(-1351, "License Expired");
        GENERAL_ERRORS.put(-1352, "SSM Setup Failure");
        GENERAL_ERRORS.put(-1353, "SSM Renewal Failure");
        GENERAL_ERRORS.put(-1354, "SSM Teardown Failure");
        GENERAL_ERRORS.put(-1355, "DRM Decryption Failure");
        GENERAL_ERRORS.put(-1356, "DRM type not supported");
        GENERAL_ERRORS.put(-1357, "Decoder error");
        GENERAL_ERRORS.put(-1358, "Licence keys expired");
        GENERAL_ERRORS.put(-1359, "DRM Session Exception");
        GENERAL_ERRORS.put(-1360, "Missing Scheme data for DRM session");
        GENERAL_ERRORS.put(-1361, "Non-specified DRM session manager error");
        // -2000 and -3000 name PAK and Connect failures here. DOWNLOAD_ERROR reuses these numbers
        // with other meanings, so the table consulted decides the text.
        GENERAL_ERRORS.put(-2000, "PAK Error");
        GENERAL_ERRORS.put(-3000, "Connect Error");
        GENERAL_ERRORS.put(-3100, "SSP Server Error");
        GENERAL_ERRORS.put(-3200, "Provisioning Error");

        SSM_ERRORS = new HashMap<>();
        SSM_ERRORS.put(1000, "Unknown media error");
        SSM_ERRORS.put(1001, "Device_uid mismatch");
        SSM_ERRORS.put(1003, "Invalid authentication token");
        SSM_ERRORS.put(1004, "Invalid expiration time");
        SSM_ERRORS.put(1005, "Tenant ID mismatch");
        SSM_ERRORS.put(1006, "Invalid token");
        SSM_ERRORS.put(1007, "Max Active Sessions Exceeded");
        SSM_ERRORS.put(1008, "Session Management Disabled");
        SSM_ERRORS.put(1009, "Device Account Mismatch");
        SSM_ERRORS.put(1011, "Bad request");
        SSM_ERRORS.put(1012, "Invalid challenge / Credential key not available");
        SSM_ERRORS.put(1013, "Missing Device Id");
        SSM_ERRORS.put(3001, "Unknown account");
        SSM_ERRORS.put(3002, "Unknown session");
        SSM_ERRORS.put(3004, "Unknown device");
        SSM_ERRORS.put(4000, "Internal Error");
        SSM_ERRORS.put(4001, "SSM is not available");

        PAK_ERRORS = new HashMap<>();
        PAK_ERRORS.put(-2001, "Unknown PAK error");
        PAK_ERRORS.put(-2002, "Could not fetch licence");
        PAK_ERRORS.put(-2003, "Access denied");

        CONNECT_ERRORS = new HashMap<>();
        CONNECT_ERRORS.put(-3001, "Unknown Connect error");
        CONNECT_ERRORS.put(-3002, "Could not fetch licence");
        CONNECT_ERRORS.put(-3003, "Invalid key");
        CONNECT_ERRORS.put(-3004, "Device not provisioned");
        CONNECT_ERRORS.put(-3005, "Decryption failure");

        CRYPTO_ERRORS = new HashMap<>();
        CRYPTO_ERRORS.put(MediaCodec.CryptoException.ERROR_NO_KEY, "Crypto key not available");
        CRYPTO_ERRORS.put(MediaCodec.CryptoException.ERROR_KEY_EXPIRED, "Key's licence expired");
        CRYPTO_ERRORS.put(MediaCodec.CryptoException.ERROR_RESOURCE_BUSY, "Required crypto resource was not allocated");
        CRYPTO_ERRORS.put(MediaCodec.CryptoException.ERROR_INSUFFICIENT_OUTPUT_PROTECTION, "Required output protections are not active");
        // The guards make the table depend on the running API level. On older devices these extras
        // fall back to "extra: N" text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            CRYPTO_ERRORS.put(MediaCodec.CryptoException.ERROR_SESSION_NOT_OPENED, "Decryption attempted on a session not opened");
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            CRYPTO_ERRORS.put(MediaCodec.CryptoException.ERROR_UNSUPPORTED_OPERATION, "Unsupported Operation");
        }


        // These names resolve the extra for the -1357 decoder error.
        PLAYBACK_ERROR_TYPES = new HashMap<>();
        PLAYBACK_ERROR_TYPES.put(ExoPlaybackException.TYPE_SOURCE, "Source error");
        PLAYBACK_ERROR_TYPES.put(ExoPlaybackException.TYPE_RENDERER, "Renderer error");
        PLAYBACK_ERROR_TYPES.put(ExoPlaybackException.TYPE_UNEXPECTED, "Unexpected error");
        PLAYBACK_ERROR_TYPES.put(ExoPlaybackException.TYPE_REMOTE, "Remote error");

        MEDIAPLAYER_EXTRA_ERRORS = new HashMap<>();
        MEDIAPLAYER_EXTRA_ERRORS.put(MediaPlayer.MEDIA_ERROR_IO, "IO error");
        MEDIAPLAYER_EXTRA_ERRORS.put(MediaPlayer.MEDIA_ERROR_MALFORMED, "Malformed content");
        MEDIAPLAYER_EXTRA_ERRORS.put(MediaPlayer.MEDIA_ERROR_UNSUPPORTED, "Content not Supported");
        MEDIAPLAYER_EXTRA_ERRORS.put(MediaPlayer.MEDIA_ERROR_TIMED_OUT, "Time out error");


        DOWNLOAD_ERROR = new HashMap<>();
        DOWNLOAD_ERROR.put(-1000, "Network Error");
        DOWNLOAD_ERROR.put(-2000, "Setup Error");
        DOWNLOAD_ERROR.put(-3000, "License Error");
        DOWNLOAD_ERROR.put(-4000, "Content Error");
        DOWNLOAD_ERROR.put(-5000, "Storage Access Error");
        DOWNLOAD_ERROR.put(-10000, "Unknown Error");

        DOWNLOAD_EXTRA_ERROR = new HashMap<>();
        DOWNLOAD_EXTRA_ERROR.put(-1001, "HTTP 403 Error");
        DOWNLOAD_EXTRA_ERROR.put(-1002, "HTTP 404 Error");
        DOWNLOAD_EXTRA_ERROR.put(-1003, "Network Unreachable");
        DOWNLOAD_EXTRA_ERROR.put(-2001, "InSufficient Disk space");
        DOWNLOAD_EXTRA_ERROR.put(-2002, "Missing Permission");
        DOWNLOAD_EXTRA_ERROR.put(-3001, "License Fetch failure");
        DOWNLOAD_EXTRA_ERROR.put(-3002, "License store failure");
        DOWNLOAD_EXTRA_ERROR.put(-4001, "Misformatted Manifest");
        DOWNLOAD_EXTRA_ERROR.put(-4002, "Unsupported Manifest");
        DOWNLOAD_EXTRA_ERROR.put(-5001, " PATH is already in USE");

    }

    /**
     * For example, (-1352, 1007) gives "SSM Setup Failure: Max Active Sessions Exceeded" and
     * (-1352, 9999) gives "SSM Setup Failure: extra: 9999". (-1350, 0) gives just "License
     * Invalid", and (5, 1) gives "Unknown error".
     */
    public static String translate(int errorCode, int extra) {
        String error;
        if (GENERAL_ERRORS.containsKey(errorCode)) {
            error = GENERAL_ERRORS.get(errorCode);
            // An extra of zero means no detail, so no suffix is added.
            if (extra != 0) {
                switch (errorCode) {
                    case -1357:
                        error += ": " + (translateExtra(extra, PLAYBACK_ERROR_TYPES));
                        break;
                    case -3000:
                        error += ": " + (translateExtra(extra, CONNECT_ERRORS));
                        break;
                    case -2000:
                        error += ": " + (translateExtra(extra, PAK_ERRORS));
                        break;
                    case -1352:
                    case -1353:
                    case -1354:
                        error += ": " + (translateExtra(extra, SSM_ERRORS));
                        break;
                    case -1355:
                        error += ": " + (translateExtra(extra, CRYPTO_ERRORS));
                        break;
                    // Covers MEDIA_ERROR_UNKNOWN and the license and DRM codes not listed above.
                    // For example, -1350 with MEDIA_ERROR_IO gives "License Invalid: IO error".
                    default:
                        error += ": " + (translateExtra(extra, MEDIAPLAYER_EXTRA_ERRORS));
                        break;


                }
            }

        } else {
            error = "Unknown error";
        }
        return error;
    }

    /**
     * Falls back to echoing the raw number, so an unmapped detail is never lost.
     */
    private static String translateExtra(int extra, Map<Integer, String> map) {
        if (map.containsKey(extra)) {
            return map.get(extra);
        } else {
            return "extra: " + extra;
        }
    }
}
