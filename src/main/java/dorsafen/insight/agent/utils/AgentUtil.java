/*
 * Turns app-side holders and a raw "analytics" JSON resource into the agent's API objects.
 * getContent maps a ContentInfoHolder to VOD or live content, and getUserInfo wraps a user id.
 * getAgentConfig and getWrapperConfig each reread the resource through getConfiguration: the first
 * adds device, screen, OS and player facts to build the agent's InsightConfig, the second builds
 * the wrapper's AgentConfig. reportMediaPlayerError passes MediaPlayer error pairs through
 * ErrorCodeTranslator to the agent, and setIntegrationMode rebuilds an InsightConfig with one flag
 * changed. All members are static and keep no state beyond a lookup map filled once at class load.
 */
package dorsafen.insight.agent.utils;

import android.content.Context;
import android.content.res.Resources;
import android.hardware.display.DisplayManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;

import com.dorsafen.insight.agent.Agent;
import com.dorsafen.insight.agent.InsightConfig;
import com.dorsafen.insight.agent.api.ContentInformation;
import com.dorsafen.insight.agent.api.ContentType;
import com.dorsafen.insight.agent.api.LiveContent;
import com.dorsafen.insight.agent.api.UserInfo;
import com.dorsafen.insight.agent.api.VodContent;
import com.dorsafen.insight.agent.api.enums.ErrorType;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import dorsafen.insight.agent.AgentConfig;
import dorsafen.otv.sdk.OTVLog;
import dorsafen.otv.sdk.OTVSDK;

import org.json.JSONException;
import org.json.JSONObject;

public class AgentUtil {
	
	private static final String TAG = "Agent";
	/**
	 * The app's own content type names that are not ContentType names, joined to the agent's:
	 * channel events play live, start-over/catch-up as CU, network recordings as PVR.
	 */
	private static final Map<String, String> APP_CONTENT_TYPES = new HashMap<>();
	static {
		APP_CONTENT_TYPES.put("BTV_EVENT", ContentType.LIVE.name());
		APP_CONTENT_TYPES.put("STCU", ContentType.CU.name());
		APP_CONTENT_TYPES.put("NPVR", ContentType.PVR.name());
	}
	
	/**
	 * Converts the holder into a VodContent for VOD and a LiveContent for any other type, which
	 * must match a ContentType name or an app name in APP_CONTENT_TYPES exactly, with the same
	 * case. When the type is unsupported, empty or null, this throws for SDK developers and
	 * otherwise only logs and returns null, so callers must handle a null result.
	 */
	public static ContentInformation getContent(ContentInfoHolder contentInfo , AgentConfig config , Boolean isSDKDeveloper) throws RuntimeException {
		boolean sdkDeveloper = Boolean.TRUE.equals(isSDKDeveloper) ; // null counts as false
	
		// App names are translated first, so "STCU" becomes "CU" before the membership test. Any
		// other string, including null, passes through unchanged, because this HashMap has no null
		// key.
		String contentType = APP_CONTENT_TYPES.containsKey(contentInfo.getType()) ? APP_CONTENT_TYPES.get(contentInfo.getType()) : contentInfo.getType();
        
		if(ContentType.isMember(contentType)) {
		
			if(ContentType.VOD.name().equals(contentType)) {
				// VOD uses the content id and name and ignores the channel and event fields; the
				// int duration is widened to long.
				return new VodContent(contentInfo.getContentId(), contentInfo.getContentName() , 
						contentInfo.getGenreList(), contentInfo.getBitrates(), contentInfo.getUri(), 
						(long) contentInfo.getDuration(), contentInfo.getFramesPerSecondNominal());
			}
			else {
				// Every other accepted type, e.g. "NPVR" arriving here as PVR, is built from the
				// channel and event fields with the second argument left null. valueOf relies on
				// the isMember check above; a name it rejected would throw
				// IllegalArgumentException.
				return new LiveContent(contentInfo.getChannelId(), null, contentInfo.getChannelName(), contentInfo.getEventId(), contentInfo.getEventName(), 
						contentInfo.getGenreList(), contentInfo.getBitrates(), contentInfo.getUri(), (long) contentInfo.getDuration() , 
						ContentType.valueOf(contentType) , contentInfo.getFramesPerSecondNominal());
			}
		}
		else if (contentType != null && contentType.length() != 0) {
            handleContentError("The following content type is not supported: " + contentType , sdkDeveloper);
        }
        else {
            handleContentError("The content type is not defined" , sdkDeveloper);
        }
		// Reached only when the type was rejected and the caller is not an SDK developer, because
		// handleContentError throws otherwise.
		return null;
	}
	
	/**
	 * Decides between failing fast and degrading quietly. The RuntimeException is not caught in
	 * getContent, so it reaches getContent's caller.
	 */
	private static void handleContentError (String message , boolean isSDKDeveloper) {
		if(isSDKDeveloper) {
			throw new RuntimeException(message);
		}
		else {
			Log.e(TAG, message);	
		}
	}
	/**
	 * Only the user id is carried over; the other two UserInfo fields are filled with empty
	 * strings, and a null holder gives null.
	 */
	public static UserInfo getUserInfo(UserInfoHolder userInfo) {
		if(userInfo != null) { 
			return new UserInfo("", userInfo.getUserId() , "");
		}
		else {
			return null;
		}
	}
	
	/**
	 * Returns null when anything goes wrong, since every failure inside the try ends in the catch
	 * below with config still null. A null deviceId falls back to the device's ANDROID_ID.
	 */
	public static InsightConfig getAgentConfig(Context context, String deviceId , boolean isSDKDeveloper) {
		String id = deviceId != null ? deviceId : getHardwareId(context);
        String deviceManufacturer = "";
        String deviceModel = "";
        String osName = "";
        String osVersion = "";
        int screenWidth = 0;
        int screenHeight = 0;
        int screenDensity = 0;
        String timezone = "";
        boolean framedropsEnabled = true;
        float screenRefreshRate = 0;
        int reportingInterval;
        int samplingInterval;
        
		InsightConfig config = null;
		
		try {
			JSONObject configSDK = getConfiguration(context);
			// Thrown on purpose so that a missing or unreadable resource takes the same logged
			// path as the other failures.
			if ( configSDK == null) {
				throw new NullPointerException("The json config is null.");
			}
				// Each key is required: an absent key throws JSONException. The two interval
				// values are parsed as ints, so "30" gives 30, while "30s" throws
				// NumberFormatException.
				String insightCollectorUrl = configSDK.getString("insightCollectorURL");
				samplingInterval = Integer.parseInt(configSDK.getString("samplingInterval"));
				reportingInterval = Integer.parseInt(configSDK.getString("reportingPeriod"));
				String appName = configSDK.getString("appName");
				String appVersion = configSDK.getString("appVersion");
				String deviceTypeName = configSDK.getString("deviceType");
				String operatorId = configSDK.getString("operatorId");
				
	            // These are the system-wide display metrics from Resources.getSystem(), not those
	            // of the app's own resources.
	            DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
	            screenWidth = metrics.widthPixels;
	            screenHeight = metrics.heightPixels;
	            screenDensity = metrics.densityDpi;
	            
	            // The name is upper-cased before valueOf, so the file may give it in lower case. A
	            // name with no matching constant throws and ends in a null config.
	            InsightConfig.DeviceType deviceType = InsightConfig.DeviceType.valueOf(deviceTypeName.toUpperCase());
	            deviceManufacturer = Build.MANUFACTURER;
	            deviceModel = Build.MODEL;
	            osName = "Android";
	            osVersion = Build.VERSION.RELEASE;
	            timezone = TimeZone.getDefault().getID();
	            // The result is -1 when there is no default display; the returned Float is unboxed
	            // into the float here.
	            screenRefreshRate = getRefreshRate(context);

            // The 18th argument, the isSDKDeveloper flag, fills the slot that setIntegrationMode
            // later replaces. Frame drops are always reported as enabled.
            config = new InsightConfig(insightCollectorUrl,id,operatorId,samplingInterval,reportingInterval,deviceType ,deviceManufacturer ,deviceModel ,appName ,appVersion ,osName ,osVersion ,screenWidth ,screenHeight
	        		,screenDensity ,timezone ,framedropsEnabled ,isSDKDeveloper ,OTVSDK.getPlayerName(), OTVSDK.getSdkVersion(), screenRefreshRate);
		} catch (Exception exp) {
			// Catches runtime exceptions too, including NumberFormatException and
			// IllegalArgumentException from the steps above.
			OTVLog.e(TAG, "Issue during configuration setup: " + exp.getMessage());
		}
 
		return config;
		
	}
	
	/**
	 * Builds the wrapper's own settings from the same raw "analytics" resource; absent keys leave
	 * auto content quality off and the channel id source unset. An unreadable file gives null.
	 */
	public static AgentConfig getWrapperConfig(Context context) {
		JSONObject configSDK = getConfiguration(context);
		// optString with a null fallback keeps an absent key as null rather than an empty string.
		return configSDK == null ? null : new AgentConfig(configSDK.optBoolean("autoSetContentQuality"), configSDK.optString("channelIdSource", null));
	}

	/**
	 * Reads the raw resource named "analytics" in full and parses it as one JSON object. Any read
	 * or parse failure is logged and gives null.
	 */
	private static JSONObject getConfiguration(Context context) {
		JSONObject jsonObj = null;
		String analyticsFile = "analytics";
		Resources resource = context.getResources();
		
		// getIdentifier returns 0 when no such resource exists. openRawResource then throws
		// Resources.NotFoundException, which the catch here does not cover; getAgentConfig's broad
		// catch absorbs it, getWrapperConfig's caller receives it.
		int analyticsResId = resource.getIdentifier(
        		analyticsFile, "raw", context.getPackageName());
		
		try (InputStream res = resource.openRawResource(analyticsResId);
				InputStreamReader input = new InputStreamReader(res, StandardCharsets.UTF_8);
				BufferedReader reader = new BufferedReader(input)) {
			
			StringBuilder strBuilder = new StringBuilder();
			String line = "";
			
			while ((line = reader.readLine() ) != null) {
				// Lines are joined without their line breaks; whitespace between JSON tokens is
				// optional, so the parse result is the same.
				strBuilder.append(line);
			}
			jsonObj = new JSONObject(strBuilder.toString()); 
		} catch (JSONException | IOException e) {
			OTVLog.e(TAG, e.getMessage());
		}
		
		return jsonObj;
	}
	
	/**
	 * The code sent to the agent is "what.extra". For example, what -2000 with extra -2002 gives
	 * "-2000.-2002" and the message "PAK Error: Could not fetch licence".
	 */
	public static void reportMediaPlayerError(Agent agent, MediaPlayer mp, int what, int extra) {
		OTVLog.d(TAG, "What: (onError) " + what + ",Extra: " + extra);
		String errorMessage = ErrorCodeTranslator.translate(what, extra);
    	String errorCode = what + "." + extra ; 
    	
    	// With no agent the error is only logged, not queued for later.
    	if(agent != null) {
    		agent.addErrorEvent(errorCode, errorMessage, ErrorType.UNKNOWN);
    	} else {
    		OTVLog.w(TAG, "The agent instance is null and can't therefore report the error");
    	}
	}
	
	private static String getHardwareId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID);
	}
	
	/**
	 * Asks the platform DisplayManager for the default display and returns -1 as the value for a
	 * missing display.
	 */
	private static Float getRefreshRate(Context context) {
		DisplayManager displayManager = ((DisplayManager)context.getSystemService(
	                Context.DISPLAY_SERVICE));
	        Display display = displayManager.getDisplay(Display.DEFAULT_DISPLAY);
	        if (display != null) {
	            return display.getRefreshRate();
	        }
	        OTVLog.w(TAG,"The device doesn't have default display.");
		 return -1.f;
		 
	}
	
	
	public static boolean isIntegrationVersion() {
		// A case-insensitive substring test, so any SDK version string containing "Integration"
		// counts.
		return OTVSDK.getSdkVersion().toLowerCase().contains("integration");	
	}
	
	/**
	 * Returns a copy of the config with only the integration mode flag replaced. The argument order
	 * must match the InsightConfig constructor exactly.
	 */
	public static InsightConfig setIntegrationMode(InsightConfig config , boolean integrationMode) {
		// Every other value is read back through the getters unchanged, so the new config differs
		// only in the 18th argument.
		return new InsightConfig(
	            config.getCollectorUrl(),
	            config.getDeviceId(),
	            config.getOperatorId(),
	            config.getSamplingInterval(),
	            config.getReportingInterval(),
	            config.getDeviceType(),
	            config.getDeviceManufacturer(),
	            config.getDeviceModel(),
	            config.getAppName(),
	            config.getAppVersion(),
	            config.getOsName(),
	            config.getOsVersion(),
	            config.getScreenWidth(),
	            config.getScreenHeight(),
	            config.getScreenDensity(),
	            config.getTimezone(),
	            config.getFramedropsEnabled(),
	            integrationMode,
	            config.getPlayerName(),
	            config.getPlayerVersion(),
	            config.getScreenRefreshRate()
	    );
	}
}
