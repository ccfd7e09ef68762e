/*
 * Static helpers that turn ExoPlayer values (track types, sample MIME types, role flags, playback
 * states and IO exceptions) into the SDK's own integer codes or strings. They also serialize
 * stream keys, detect test environments, build a logging config as JSON and pad byte buffers. The
 * only shared state is the cached unit-test flag. encodeStreamKeys and decodeStreamKeys work as a
 * pair: decoding expects the comma-separated "period.group.stream" format that encoding produces.
 */
package dorsafen.otv.sdk.utility;

import android.system.ErrnoException;
import android.system.OsConstants;
import android.text.TextUtils;
import android.util.Pair;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.offline.DownloadHelper;
import com.google.android.exoplayer2.offline.StreamKey;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.cache.CacheDataSink;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import dorsafen.otv.sdk.OTVLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Internal utility for ExoPlayer.
 */
public final class Utils {
    /**
     * Cached answer for isUTTest: null until the first call, then fixed, so the class lookup runs
     * only once.
     */
    private static Boolean isUnitTest;

    /**
     * Convert ExoPlayer track type to OTV track type.
     *
     * @param trackType ExoPlayer track type.
     * @return The OTV track type.
     */
    public static int convertTrackType(int trackType) {
        // OTV track types: 0 unknown, 1 video, 2 audio, 3 subtitle.
        int otvType = 0;

        // For example, C.TRACK_TYPE_AUDIO maps to 2, while a metadata track falls to the default
        // branch, logs a warning and keeps 0.
        switch(trackType) {
            case C.TRACK_TYPE_VIDEO:
                otvType = 1;
                OTVLog.i("Utils", "Video");
                break;
            case C.TRACK_TYPE_AUDIO:
                otvType = 2;
                OTVLog.i("Utils", "AUDIO");
                break;
            case C.TRACK_TYPE_TEXT:
                otvType = 3;
                OTVLog.i("Utils", "SUBTITLE");
                break;
            default:
                OTVLog.w("Utils", "convert ExoPlayer track_type " + trackType + " to OTV track_type UNKNOWN");
                break;
        }

        return otvType;
    }

    /**
     * Convert ExoPlayer encode type to OTV encode type.
     *
     * @param format ExoPlayer format of the track.
     * @return The OTV encode type.
     */
    public static int convertTrackEncodeType(Format format) {
        // A switch on a null String throws NullPointerException, so a format with no MIME type
        // gets the unknown code 1000 here instead.
        if (format.sampleMimeType != null){
            return getEncodingTypeWithFormat(format);
        }
        // Unknown encoding type.
        return 1000;
    }

    /**
     * Codes are numbered per category, so the same number means different things: 0 is H.264 for
     * video, AAC or MP4 audio for audio, and DVB subtitles for text. Callers need the track type
     * to read the code, and any unmatched MIME type gets 1000.
     */
    private static int getEncodingTypeWithFormat (Format format){
        switch (format.sampleMimeType){
            case MimeTypes.VIDEO_H264:
                return 0;

            case MimeTypes.VIDEO_H265:
                return 1;

            case MimeTypes.AUDIO_AAC:
            case MimeTypes.AUDIO_MP4:
                return 0;

            case MimeTypes.AUDIO_AC3:
                return 1;

            case MimeTypes.AUDIO_MPEG:
            case MimeTypes.AUDIO_MPEG_L1:
            case MimeTypes.AUDIO_MPEG_L2:
                return 2;

            case MimeTypes.APPLICATION_CEA608:
                return 1;

            case MimeTypes.APPLICATION_CEA708:
                return 2;

            case MimeTypes.TEXT_VTT:
                return 4;

            case MimeTypes.APPLICATION_DVBSUBS:
                return 0;

            // Plain DTS, DTS-HD and DTS Express all share code 3, and ID3 metadata below also
            // returns 3.
            case MimeTypes.AUDIO_DTS:
                return 3;

            case MimeTypes.AUDIO_DTS_HD:
            case MimeTypes.AUDIO_DTS_EXPRESS:
                return 3;

            case MimeTypes.APPLICATION_ID3:
                return 3;

            case MimeTypes.APPLICATION_SUBRIP:
                return 5;

            case MimeTypes.AUDIO_E_AC3_JOC:
            case MimeTypes.AUDIO_E_AC3:
                return 1;

            case MimeTypes.APPLICATION_TTML:
                return 6;

            default:
                // Unknown encoding type.
                return 1000;
        }
    }


    /**
     * Translate {@link C} role flags to accessibility constants.
     *
     * @param roleFlags bitmap of role flags.
     * @return String of elementary stream accessibility to use.
     */
    public static String translateRoleFlags(int roleFlags) {
        // Each matching flag adds one label in the fixed order below. For example, DESCRIBES_VIDEO
        // plus EASY_TO_READ gives "public.accessibility.describes-video,public.easy-to-read", and
        // flags with none of these bits give an empty string.
        ArrayList<String> role = new ArrayList();
        if ((roleFlags & C.ROLE_FLAG_DESCRIBES_VIDEO) != 0) {
            role.add("public.accessibility.describes-video");
        }
        // The transcribes-dialog and enhanced-dialog-intelligibility flags map to the same label,
        // which is added once even when both bits are set.
        if (((roleFlags & C.ROLE_FLAG_TRANSCRIBES_DIALOG) != 0) || ((roleFlags & C.ROLE_FLAG_ENHANCED_DIALOG_INTELLIGIBILITY) != 0)) {
            role.add("public.accessibility.transcribes-spoken-dialog");
        }
        if ((roleFlags & C.ROLE_FLAG_DESCRIBES_MUSIC_AND_SOUND) != 0) {
            role.add("public.accessibility.describes-music-and-sound");
        }
        if ((roleFlags & C.ROLE_FLAG_EASY_TO_READ) != 0) {
            role.add("public.easy-to-read");
        }
        return TextUtils.join(",", role);
    }

    /**
     * Encodes a collection of {@link StreamKey}s into a string that will be deterministic for a given
     * collection of {@link StreamKey}s.
     *
     * @param streamKeys A collection of {@link StreamKey}s.
     * @return The string representation.
     */
    public static String encodeStreamKeys(List<StreamKey> streamKeys) {
        StringBuilder stringBuilder = new StringBuilder();
        // Keys are written in list order, so the same keys in a different order produce a
        // different string.
        for (int i = 0; i < streamKeys.size(); i++) {
            StreamKey key = streamKeys.get(i);
            stringBuilder
                    .append(key.periodIndex)
                    .append('.')
                    .append(key.groupIndex)
                    .append('.')
                    .append(key.streamIndex)
                    .append(',');
        }
        // Removes the trailing comma. For example, keys (0,1,2) and (1,0,3) give "0.1.2,1.0.3",
        // and an empty list skips the trim and returns "".
        if (stringBuilder.length() > 0) {
            stringBuilder.setLength(stringBuilder.length() - 1);
        }
        return stringBuilder.toString();
    }

    /**
     * Decodes a collection of {@link StreamKey}s created by {@link #encodeStreamKeys(List)}.
     *
     * @param container a previously encoded string contains list of {@link StreamKey}s.
     * @return A list of {@link StreamKey}s.
     */
    public static List<StreamKey> decodeStreamKeys(String container) {
        List<StreamKey> streamKeys = new ArrayList<>();
        // Splitting "" would give one empty entry that fails the three-part check below, so an
        // empty input returns an empty list straight away.
        if (container.isEmpty()) {
            return streamKeys;
        }
        String[] keys = Util.split(container, ",");
        for (String key : keys) {
            // The separator is a regular expression, so the dot is escaped to split on a literal
            // period.
            String[] keyValues = Util.split(key, "\\.");
            // An entry without exactly three parts throws IllegalStateException, and a non-numeric
            // part throws NumberFormatException from parseInt, so malformed input aborts the whole
            // decode.
            Assertions.checkState(keyValues.length == 3);
            streamKeys.add(
                    new StreamKey(
                            Integer.parseInt(keyValues[0]),
                            Integer.parseInt(keyValues[1]),
                            Integer.parseInt(keyValues[2])));
        }
        return streamKeys;
    }

    /**
     * Determines if the calling process is a junit test.
     *
     * @return <code>true</code> if it's in unit test operation, <code>false</code> otherwise.
     */
    public static boolean isUTTest() {
        // The result depends only on whether the named test class can be loaded, and it is
        // computed once and cached.
        if(isUnitTest == null) {
            boolean unitTest = false;
            try {
                Class.forName("dorsafen.otv.sdk.OTVMediaPlayerTest");
                unitTest = true;
            } catch (ClassNotFoundException ignored) {}
            isUnitTest = unitTest;
        }
        return isUnitTest;
    }

    /**
     * Determines if the calling process is a CI test.
     *
     * @return <code>true</code> if it's in CI test operation, <code>false</code> otherwise.
     */
    public static boolean isCITest() {
        // Unlike isUTTest, this result is not cached, so every call repeats the class lookup.
        try {
            Class.forName("dorsafen.otv.testapp.OTVVideoViewBaseActivity");
            return true;
        } catch (ClassNotFoundException ignored) {}
        return false;
    }

    public static Pair<Integer, Integer> createPair(int first, int second) {
        return new Pair<>(first, second);
    }

    public static ExceptionContent parseException(IOException exception) {
        // The order of the checks matters: InvalidResponseCodeException is a subclass of
        // HttpDataSourceException, so it is tested first to get code 1 with the HTTP status and
        // message instead of the generic code 3.
        if (exception instanceof HttpDataSource.InvalidResponseCodeException) {
            HttpDataSource.InvalidResponseCodeException responseCodeException = (HttpDataSource.InvalidResponseCodeException) exception;
            return new ExceptionContent(1, responseCodeException.responseCode, responseCodeException.responseMessage);
        } else if (exception instanceof ParserException) {
            return new ExceptionContent(2);
        } else if (exception instanceof HttpDataSource.HttpDataSourceException) {
            return new ExceptionContent(3);
        } else if ((exception instanceof CacheDataSink.CacheDataSinkException) &&
                (exception.getCause() instanceof IOException) &&
                (exception.getCause().getCause() instanceof ErrnoException)) {
            // No space left on the device.
            if (((ErrnoException)(exception.getCause().getCause())).errno == OsConstants.ENOSPC) {
                // Only a cache write failure whose root cause has errno ENOSPC gets code 4. Other
                // errno values leave the else-if chain and fall through to code 0.
                return new ExceptionContent(4);
            }
        } else if (exception instanceof DownloadHelper.LiveContentUnsupportedException) {
            return new ExceptionContent(5);
        }

        // Code 0 covers every exception not matched above.
        return new ExceptionContent(0);
    }

    public static String getConnectLogConfig() {
        JSONObject logConfig = new JSONObject();
        int cclLevel = 0;
        int pluginLevel = 8;
        // At log level 2 or higher the levels become ccl 2 and plugin 15; otherwise the output is
        // {"ccl":0,"plugin":8}.
        if (OTVLog.logLevel() >= 2) {
            cclLevel = 2;
            pluginLevel = 15;
        }
        try {
            logConfig.put("ccl", cclLevel);
            logConfig.put("plugin", pluginLevel);
        } catch (JSONException e) {
            // A failed put is only logged, and whatever keys were already added are still
            // returned.
            OTVLog.w("Utils", e.getMessage());
        }

        return logConfig.toString();
    }

    public static byte[] makeBufferSizeAlign16(byte[] buffer) {
        int current = buffer.length;
        // The size always grows to the next multiple of 16, even when the buffer is already
        // aligned: 20 bytes become 32, 32 become 48 and 0 becomes 16. Arrays.copyOf fills the
        // added bytes with zeros.
        int newsize = current + (16 - (current % 16));
        return Arrays.copyOf(buffer, newsize);
    }

    public static String playbackStateString(int state) {
        String name = "Unknown";
        // Any value other than the four Player state constants keeps the name "Unknown".
        switch (state) {
            case Player.STATE_IDLE:
                name = "Idle";
            break;
            case Player.STATE_BUFFERING:
                name = "Buffering";
                break;
            case Player.STATE_READY:
                name = "Ready";
                break;
            case Player.STATE_ENDED:
                name = "Ended";
                break;
        }
        return name;
    }
}
