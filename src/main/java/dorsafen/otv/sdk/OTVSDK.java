package dorsafen.otv.sdk;

import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;

/**
 * The SDK utilities entry class
 */
@SuppressWarnings("unused")
public class OTVSDK {
    /**
     * Computed once when the class loads; it is used whenever no custom user agent is set.
     */
    private static final String DEFAULT_USER_AGENT = "Android-SDK-" + getSdkVersionNumOnly();

    /**
     * An empty value means no custom agent, and getUserAgent then falls back to
     * DEFAULT_USER_AGENT.
     */
    private static String userAgent = "";
    private static boolean sNativeLibLoaded;

    public static void load(@NonNull Context context) {
        OTVLog.i("OTVSDK", "Enter");
        OTVSDK.outputDeviceInfo();
        OTVLog.i("OTVSDK", "Leave");
    }

    /**
     * A package-level function for logging purpose
     */
    static void outputDeviceInfo() {
        OTVLog.always("OTVSDK","OS - Android version: " + Build.VERSION.RELEASE);
        OTVLog.always("OTVSDK","Device - Model: " + Build.MODEL + ", Manufacturer: " + Build.MANUFACTURER);
        OTVLog.always("OTVSDK","This player is powered by SDK version: " + getSdkVersion());
    }

    /**
     * Returns the user agent string/identifier.
     * @return the user agent string, or the default one built from the SDK version if none is set.
     */
    @NonNull
    public static String getUserAgent() {
        // An empty string counts as unset.
        return userAgent.isEmpty() ? DEFAULT_USER_AGENT : userAgent;
    }

    /**
     * Returns the Dorsafen Player Name.
     * @return the player name, full "OpenTV Player".
     */
    public static String getPlayerName() {
        return "OpenTV Player";
    }

    /**
     * Returns the Dorsafen Player full version string.
     * @return the SDK version string.
     */
    public static String getSdkVersion() {
        return "5.20.0.1651764240.noprmProduction";
    }

    /**
     * Returns the Dorsafen Player short user-friendly version.
     * @return the SDK version string.
     */
    private static String getSdkVersionNumOnly() {
        return "5.20.0";
    }
}
