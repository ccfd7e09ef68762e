/*
 * Holds one immutable timeline event (timestamp, type, command and extra text) and provides static
 * helpers that build the extra as a JSON string. All the extra helpers end in the Map overload,
 * which writes each pair into a given JSONObject or a new one.
 */
package dorsafen.otv.sdk.statistics;

import android.annotation.SuppressLint;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import dorsafen.otv.sdk.OTVLog;

import org.json.JSONException;
import org.json.JSONObject;

public class OTVEvent {
    private final String mType;
    private final String mCommand;
    private final String mExtra;
    private final Date mTimestamp;

    OTVEvent(String type, String command, String extra) {
        // Stamps the event with the current time at construction.
        this(new Date(), type, command, extra);
    }

    OTVEvent(Date timestamp, String type, String command, String extra) {
        mTimestamp = timestamp;
        mType = type;
        mCommand = command;
        mExtra = extra;
    }

    public Date getTimestamp() {
        return mTimestamp;
    }

    @Override
    @SuppressLint("SimpleDateFormat")
    public String toString() {
        // Formats the timestamp to the millisecond in the default time zone; a null extra prints
        // as an empty string between the quotes.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        return String.format("%s: '%s', '%s', '%s'", dateFormat.format(mTimestamp), mType, mCommand, mExtra != null ? mExtra : "");
    }

    public static String buildEventExtraJson(String url, String error) {
        return buildEventExtraJson(url, error, null);
    }

    public static String buildEventExtraJson(String url, String error, JSONObject baseJSON) {
        Map<String, String> map = new HashMap<String, String>();
        // A null or empty url or error is left out, so if both are empty the result holds only
        // baseJSON's content, or {} when there is no baseJSON.
        if (url != null && !url.isEmpty()) {
            map.put("url", url);
        }

        if (error != null && !error.isEmpty()) {
            map.put("error", error);
        }

        return buildEventExtraJson(map, baseJSON);
    }

    public static String buildEventExtraJson(Map.Entry<String, String> keyValuePair, JSONObject baseJSON) {
        Map<String, String> map = new HashMap<String, String>();
        map.put(keyValuePair.getKey(), keyValuePair.getValue());

        return buildEventExtraJson(map, baseJSON);
    }

    public static String buildEventExtraJson(Map<String, String> map, JSONObject baseJson) {
        // A supplied baseJson is filled in place, and map entries overwrite its keys of the same
        // name. A pair that fails to be put is logged and skipped, and the rest are still added.
        JSONObject root = baseJson != null ? baseJson : new JSONObject();
        for (Map.Entry<String, String> entry: map.entrySet()) {
            try {
                root.put(entry.getKey(), entry.getValue());
            } catch (JSONException e) {
                OTVLog.w("OTVEvent", "OTVEvent extra could not be built: " + e.getMessage());
            }
        }

        return root.toString();
    }
}
