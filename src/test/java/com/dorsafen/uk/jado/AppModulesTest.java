/*
 * Drives the app's native modules the way the JavaScript side would, through a scripted launcher.
 * Each test feeds text lines to JadoLauncher.step, which appends what the app sends back to the
 * list app.out. Tests then assert on the tail of that list, or on state that Robolectric exposes:
 * the activity's requested orientation and system UI flags, started intents, the vibrator pattern
 * and logged records. Before each test, static singletons, the androidx.startup initializer and
 * ProcessLifecycleOwner's counters are reset by reflection, so state from one test's app never
 * reaches the next. The HardwareDrm shadow reports a hardware security level, so the secure codec
 * list can be built.
 */
package com.dorsafen.uk.jado;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaCodecInfo;
import android.media.MediaDrm;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Vibrator;
import android.view.View;
import android.view.accessibility.AccessibilityManager;

import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.startup.AppInitializer;

import com.dorsafen.uk.jado.ExoPlayer.ExoPlayerEventEmitter;
import com.dorsafen.uk.jado.JadoLogger.JadoLogger;
import com.dorsafen.uk.jado.localAuthentication.LocalAuthenticationController;
import com.dorsafen.uk.jado.navBarImmersiveToggle.NavBarImmersiveToggle;
import com.dorsafen.uk.jado.notifications.ADMNotificationEmitter;
import com.dorsafen.uk.jado.orientation.OrientationHandler;
import com.dorsafen.uk.jado.storage.LocalStorageHandler;
import com.facebook.react.bridge.ReactApplicationContext;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.util.ReflectionHelpers;

/** The app modules, called as the JavaScript side calls them through the launcher. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppModulesTest.HardwareDrm.class)
public class AppModulesTest {
    /** The launcher's device (HostMedia) with its DRM agent in hardware (L1), for the secure codec list. */
    @Implements(MediaDrm.class)
    public static class HardwareDrm extends HostMedia {
        /**
         * Overrides only this property query; every other MediaDrm method keeps HostMedia's
         * behaviour.
         */
        @Implementation
        @Override
        protected String getPropertyString(String name) {
            // Only the exact name "securityLevel" gets "L1"; any other property, for example
            // "vendor", gets an empty string.
            return "securityLevel".equals(name) ? "L1" : "";
        }
    }

    /**
     * JUnit builds a new test-class instance for each test method, so every test has its own
     * launcher. Within one test, app.out keeps growing across play calls, which is why assertions
     * read sublists taken from its end.
     */
    private final JadoLauncher app = new JadoLauncher();

    /** Each test is a new process: singletons kept from an earlier test's React context go. */
    @Before
    public void newProcess() throws Exception {
        // Each row pairs a class with the name of its static field. getDeclaredField throws
        // NoSuchFieldException if a name no longer matches, so a renamed field fails every test at
        // setup rather than letting stale state through.
        Object[][] singletons = {{NavBarImmersiveToggle.class, "instance"}, {OrientationHandler.class, "instance"},
                {LocalAuthenticationController.class, "instance"}, {LocalStorageHandler.class, "localStorageHandler"}};
        for (Object[] s : singletons) {
            Field field = ((Class<?>) s[0]).getDeclaredField((String) s[1]);
            // setAccessible lets reflection write the field whatever its access modifier. In set,
            // the first null is the target object, which is ignored for a static field; the second
            // is the value written.
            field.setAccessible(true);
            field.set(null, null);
        }
        // The process lifecycle too: androidx.startup runs again, and no activity of it has started yet.
        Field startup = AppInitializer.class.getDeclaredField("sInstance");
        startup.setAccessible(true);
        startup.set(null, null);
        // Only the first column names a field; the value written is chosen by the field's type on
        // the next lines.
        for (String[] value : new String[][] {{"mStartedCounter", "0"}, {"mResumedCounter", "0"}, {"mPauseSent", "true"}, {"mStopSent", "true"}}) {
            Field field = ProcessLifecycleOwner.class.getDeclaredField(value[0]);
            field.setAccessible(true);
            // int fields get 0 and every other field gets Boolean true. For example,
            // mStartedCounter becomes 0 and mPauseSent becomes true. The shared
            // ProcessLifecycleOwner then looks like a process with no started activity, matching
            // the comment above.
            field.set(ProcessLifecycleOwner.get(), field.getType() == int.class ? (Object) 0 : (Object) true);
        }
    }

    /**
     * Runs the lines in order and returns the launcher's own output list rather than a snapshot.
     * Callers can therefore take its size before a step and read what that step added.
     */
    private List<String> play(String... lines) throws Exception {
        for (String line : lines) {
            app.step(line);
        }
        return app.out;
    }

    /**
     * Returns the ActivityInfo.SCREEN_ORIENTATION_* value that the current activity last
     * requested.
     */
    private int requested() {
        return app.activity().getRequestedOrientation();
    }

    @Test
    public void orientationLockTurnsTheActivityAndJavaScriptHearsTheTurn() throws Exception {
        play("call OrientationHandler.orientationLockToLandscape [\"LANDSCAPERIGHT\"]");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, requested());
        // The screen's orientation and the physical device's orientation arrive as two separate
        // events, and after this rotation and tilt they name opposite sides. contains is used, so
        // the order of the two events is not checked.
        play("rotate landscape", "tilt 90");
        assertTrue(app.out.contains("JS RCTNativeAppEventEmitter.emit \"orientationNotification\" {\"orientationNotification\":{\"orientation\":\"LANDSCAPELEFT\"}}"));
        assertTrue(app.out.contains("JS RCTNativeAppEventEmitter.emit \"deviceOrientationNotification\" {\"deviceOrientationNotification\":{\"orientation\":\"LANDSCAPERIGHT\"}}"));
    }

    @Test
    public void eventEmittersFollowAReloadedReactContext() throws Exception {
        // start builds the first React context; the reload that follows must replace it in both
        // emitters.
        play("start");
        ReactApplicationContext reloaded = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        assertSame(reloaded, ExoPlayerEventEmitter.create(reloaded).getReactApplicationContext());
        // getInstance must hand back the context given to the latest create, not the one built by
        // start.
        assertSame(reloaded, ExoPlayerEventEmitter.getInstance().getReactApplicationContext());
        assertSame(reloaded, ADMNotificationEmitter.create(reloaded).getReactApplicationContext());
    }

    @Test
    public void orientationDirectionsAndTheUnlockAfterATurn() throws Exception {
        play("call OrientationHandler.orientationLockToLandscape [\"LANDSCAPELEFT\"]");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, requested());
        // Allowing all orientations waits for a turn of the device; a lock in the second after it keeps.
        play("call OrientationHandler.orientationAllowAll", "tilt 90", "call OrientationHandler.orientationLockToPortrait", "sleep 1300");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, requested());
        // With no tilt after allowing all orientations, there is no turn, so the portrait lock
        // stays.
        play("call OrientationHandler.orientationAllowAll", "sleep 1300");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, requested());
        // A tilt back to 0 counts as a turn, so one second later the activity stops requesting any
        // orientation.
        play("tilt 0", "sleep 1300");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, requested());
        // A device laid flat has not turned: JavaScript hears nothing.
        int turned = play("tilt 90").size();
        assertEquals(List.of(), play("tilt flat").subList(turned, app.out.size()));
        // Nor does it hear a destroyed activity's turn.
        app.controller.pause().stop().destroy();
        int destroyed = app.out.size();
        assertEquals(List.of(), play("tilt 0").subList(destroyed, app.out.size()));
    }

    @Test
    public void aTabletStaysInLandscape() throws Exception {
        // Adding the large screen-size qualifier to the current configuration turns a portrait
        // lock into a landscape request.
        RuntimeEnvironment.setQualifiers("+large");
        play("call OrientationHandler.orientationLockToPortrait");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, requested());
    }

    @Test
    public void localStorageKeepsItemsAndTheAppStatusJavaScriptReads() throws Exception {
        // The script holds eleven lines, but background and wait produce only the KEEPWATCHING
        // event, so exactly ten output lines are compared.
        play("call LocalStorage.getItem [\"app_running_status\"]", "call LocalStorage.getItem [\"talkback_running_status\"]",
                "call LocalStorage.setItem [\"token\", \"abc\"]", "call LocalStorage.getItem [\"token\"]",
                "call LocalStorage.removeItem [\"token\"]", "call LocalStorage.getItem [\"token\"]",
                "background", "wait 1000", "call LocalStorage.getItem [\"app_running_status\"]",
                "call LocalStorage.clear", "call LocalStorage.getItem [\"app_running_status\"]");
        // The app status reads "true" in the foreground and "false" after going to the background.
        // Because it becomes null after clear, it is held as an ordinary stored item. The
        // spoken-feedback status is "false" when no accessibility service is enabled.
        assertEquals(List.of("RESOLVE LocalStorage.getItem#1 \"true\"", "RESOLVE LocalStorage.getItem#1 \"false\"",
                "RESOLVE LocalStorage.setItem#2 \"success\"", "RESOLVE LocalStorage.getItem#1 \"abc\"",
                "RESOLVE LocalStorage.removeItem#1 \"success\"", "RESOLVE LocalStorage.getItem#1 null",
                "JS RCTNativeAppEventEmitter.emit \"KEEPWATCHING\" {\"show\":false}",
                "RESOLVE LocalStorage.getItem#1 \"false\"", "RESOLVE LocalStorage.clear \"success\"",
                "RESOLVE LocalStorage.getItem#1 null"), app.out.subList(app.out.size() - 10, app.out.size()));
    }

    @Test
    public void talkBackStatusFollowsTheSpokenFeedbackService() throws Exception {
        // The service is recognised by its settings activity name, a private field that is set
        // here through reflection.
        AccessibilityServiceInfo talkBack = new AccessibilityServiceInfo();
        ReflectionHelpers.setField(talkBack, "mSettingsActivityName", "com.android.talkback.TalkBackPreferencesActivity");
        AccessibilityManager accessibility = (AccessibilityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACCESSIBILITY_SERVICE);
        // The accessibility manager shadow now reports this one service as enabled, so the status
        // read below turns "true".
        shadowOf(accessibility).setEnabledAccessibilityServiceList(List.of(talkBack));
        play("call LocalStorage.getItem [\"talkback_running_status\"]");
        assertEquals("RESOLVE LocalStorage.getItem#1 \"true\"", app.out.get(app.out.size() - 1));
    }

    @Test
    public void loggerHapticsAndImmersiveMode() throws Exception {
        // Collects every record published to the logger so that the levels and messages can be
        // compared afterwards.
        List<LogRecord> logged = new ArrayList<>();
        Handler handler = new Handler() {
            @Override public void publish(LogRecord record) { logged.add(record); }
            @Override public void flush() {}
            @Override public void close() {}
        };
        // java.util.logging hands out one logger per name for the whole JVM, so the handler is
        // removed after the script and later tests do not feed this list.
        Logger logger = Logger.getLogger(JadoLogger.class.getName());
        logger.addHandler(handler);
        play("call JadoLogger.error [\"e\"]", "call JadoLogger.info [\"i\"]", "call JadoLogger.warning [\"w\"]",
                "call HapticFeedback.vibrate [\"heavy\"]", "call AndroidImmersive.AndroidImmersiveModeAuto");
        logger.removeHandler(handler);
        // error, info and warning map to SEVERE, INFO and WARNING, in call order.
        assertEquals(List.of(Level.SEVERE, Level.INFO, Level.WARNING), logged.stream().map(LogRecord::getLevel).toList());
        assertEquals("i", logged.get(1).getMessage());
        // The pattern is a zero-millisecond wait followed by a 60 ms vibration for "heavy".
        assertArrayEquals(new long[] {0, 60}, shadowOf(vibrator()).getPattern());
        assertEquals(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION, uiFlags());
    }

    private Vibrator vibrator() {
        return (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
    }

    private int uiFlags() {
        return app.activity().getWindow().getDecorView().getSystemUiVisibility();
    }

    @Test
    public void hapticPatternsByImpact() throws Exception {
        // Each row gives an impact name and the vibration length in milliseconds; soft gives the
        // same 20 ms as light.
        String[][] impacts = {{"light", "20"}, {"medium", "40"}, {"heavy", "60"}, {"soft", "20"}};
        for (String[] impact : impacts) {
            play("call HapticFeedback.vibrate [\"" + impact[0] + "\"]");
            // The message argument is the impact name, so a failure names the row. Each pass reads
            // the pattern from the latest vibrate call.
            assertArrayEquals(impact[0], new long[] {0, Long.parseLong(impact[1])}, shadowOf(vibrator()).getPattern());
        }
    }

    @Test
    public void immersiveModeInLandscapeAndOff() throws Exception {
        // Rotating to landscape first makes auto mode add fullscreen and low profile to the
        // portrait flags.
        play("rotate landscape", "call AndroidImmersive.AndroidImmersiveModeAuto");
        assertEquals(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LOW_PROFILE, uiFlags());
        play("call AndroidImmersive.AndroidImmersiveModeOff");
        // Turning immersive mode off clears every flag back to SYSTEM_UI_FLAG_VISIBLE.
        assertEquals(View.SYSTEM_UI_FLAG_VISIBLE, uiFlags());
        play("call AndroidImmersive.GoPortraitImmersive");
        assertEquals(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION, uiFlags());
    }

    @Test
    public void deviceInformationGivesTheDeviceAndItsSecureCodecs() throws Exception {
        // The device decodes AVC (not HEVC) securely; ExoPlayer keeps decoder lists, so they are asked afresh.
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, "video/avc");
        // Declaring secure playback is what allows this decoder into the secure codec list.
        format.setFeatureEnabled(MediaCodecInfo.CodecCapabilities.FEATURE_SecurePlayback, true);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("device.avc").setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).setIsEncoder(false)
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible}).build()).build());
        // The cache is cleared before the calls so the new decoder is seen, and again in finally
        // so this test's decoder list does not stay in ExoPlayer's cache for later tests.
        MediaCodecUtil.clearDecoderInfoCache();
        try {
            play("call DeviceInformation.getNotchInformation", "call DeviceInformation.getDeviceInformation");
        } finally {
            MediaCodecUtil.clearDecoderInfoCache();
        }
        String line = app.out.get(app.out.size() - 1);
        String prefix = "CALLBACK DeviceInformation.getDeviceInformation ";
        assertTrue(line, line.startsWith(prefix));  // no notch: getNotchInformation does not answer
        // The callback's argument is a quoted JSON string. Wrapping it in brackets lets JSONArray
        // parse the quotes and escapes, and getString(0) returns the plain object text. For
        // example, "{\"device\":{}}" becomes {"device":{}}.
        JSONObject info = new JSONObject(new JSONArray("[" + line.substring(prefix.length()) + "]").getString(0));
        JSONObject device = info.getJSONObject("device");
        assertEquals(Build.VERSION.RELEASE, device.getJSONObject("OS").getString("version"));
        assertEquals(Build.MODEL, device.getJSONObject("hardware").getString("model"));
        // Core count and screen width depend on the Robolectric environment, so only their bounds
        // are checked.
        assertTrue(device.getJSONObject("CPU").getInt("cores") >= 1);
        assertTrue(device.getJSONObject("screen").getInt("width") > 0);
        assertEquals("[\"avc\"]", info.getJSONObject("secureplayer").getJSONArray("codecs").toString());
    }

    @Test
    public void localAuthenticationConfirmsTheDeviceCredential() throws Exception {
        // After "device secure", isSupported answers 1 and authenticate starts the credential
        // screen for a result.
        play("device secure", "call LocalAuthenticationController.isSupported",
                "call LocalAuthenticationController.authenticate [\"Unlock Jado\"]");
        Intent confirm = shadowOf(app.activity()).getNextStartedActivityForResult().intent;
        assertEquals("android.app.action.CONFIRM_DEVICE_CREDENTIAL", confirm.getAction());
        // Delivering RESULT_OK for that request makes authenticate answer 1.
        shadowOf(app.activity()).receiveResult(confirm, Activity.RESULT_OK, null);
        assertEquals(List.of("CALLBACK LocalAuthenticationController.isSupported 1",
                "CALLBACK LocalAuthenticationController.authenticate#1 1"), app.out.subList(app.out.size() - 2, app.out.size()));
    }

    @Test
    public void authenticationResultCodes() throws Exception {
        play("call LocalAuthenticationController.isSupported", "call LocalAuthenticationController.authenticate [\"x\"]", "result 0 -1",
                "device secure", "call LocalAuthenticationController.authenticate [\"x\"]");
        // The credential screen is started only by the second authenticate, the one after "device
        // secure".
        Intent confirm = shadowOf(app.activity()).getNextStartedActivityForResult().intent;
        shadowOf(app.activity()).receiveResult(confirm, Activity.RESULT_CANCELED, null);
        // A third authenticate reuses the same intent, so both results below are aimed at one
        // pending request.
        play("call LocalAuthenticationController.authenticate [\"x\"]");
        shadowOf(app.activity()).receiveResult(confirm, Activity.RESULT_FIRST_USER, null);
        // RESULT_FIRST_USER has already cleared the request, so this RESULT_OK finds nothing to
        // answer and adds no line; the three-line tail below checks this.
        shadowOf(app.activity()).receiveResult(confirm, Activity.RESULT_OK, null);
        // Not secure: 2, and no credential screen (6, which a later result does not answer again); cancel: 9; another code clears the request unanswered.
        assertEquals(List.of("CALLBACK LocalAuthenticationController.isSupported 2",
                "CALLBACK LocalAuthenticationController.authenticate#1 6", "CALLBACK LocalAuthenticationController.authenticate#1 9"),
                app.out.subList(app.out.size() - 3, app.out.size()));
    }

    @Test
    public void uiUtilitiesNetworkFocusAnimationAndDevice() throws Exception {
        // Robolectric's Build values are replaced so that getDeviceInformation returns this serial
        // and getDeviceOS returns this manufacturer.
        ShadowBuild.setSerial("JADO-0001");
        ShadowBuild.setManufacturer("Amazon");
        // "view RCTView 5" creates the view with id 5 that setCurrentFocusItem and translateY use.
        // The 200 ms wait lets the translation finish before the later calls.
        play("device tv", "start", "view RCTView 5", "call UiUtilities.checkInternetConnection",
                "call UiUtilities.setCurrentFocusItem [5]", "call UiUtilities.getCurrentActiveFocusItem",
                "call UiUtilities.translateY [5, 10, 40, 100]", "wait 200", "call UiUtilities.getDeviceInformation",
                "call UiUtilities.getDeviceOS", "call UiUtilities.HideSpashScreen", "call UiUtilities.slowerKeyPress [true]");
        // HideSpashScreen and slowerKeyPress add no line, so the six-line tail ends with
        // getDeviceOS.
        assertEquals(List.of("JS RCTNativeAppEventEmitter.emit \"networkchangeFromNative\" {\"networkchange\":\"online\"}",
                "RESOLVE UiUtilities.setCurrentFocusItem#1 \"success\"", "RESOLVE UiUtilities.getCurrentActiveFocusItem 5",
                "CALLBACK UiUtilities.translateY#4 ", "RESOLVE UiUtilities.getDeviceInformation \"JADO-0001\"",
                "RESOLVE UiUtilities.getDeviceOS \"Amazon\""), app.out.subList(app.out.size() - 6, app.out.size()));
        MainActivity activity = app.activity();
        // The end position is given in dp and converted with the display density. For example, 40
        // at density 2.0 gives a Y of 80 pixels.
        assertEquals(40 * activity.getResources().getDisplayMetrics().density, activity.findViewById(5).getY(), 0.01);
        assertEquals(Color.BLACK, ((ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor());
        assertTrue(activity.slowerKeyPress);
    }

    @Test
    public void offlineIsRetriedUntilTheNameResolves() throws Exception {
        // A platformconfig whose INetAddressUrl does not resolve (the tests resolve only localhost).
        play("field UiUtilities.INetAddressUrl \"nonexistent.invalid\"", "call UiUtilities.checkInternetConnection", "wait 5000",
                "field UiUtilities.INetAddressUrl \"localhost\"", "wait 4000", "call UiUtilities.translateY [6, 0, 1, 1]", "wait 1000");
        String event = "JS RCTNativeAppEventEmitter.emit \"networkchangeFromNative\" {\"networkchange\":\"";
        assertEquals(List.of(event + "offline\"}", event + "offline\"}", "CALLBACK UiUtilities.translateY#5 ", event + "online\"}"),
                app.out.subList(app.out.size() - 4, app.out.size()));
    }

    @Test
    public void deepLinkingOpensThePartnerAppWithItsId() throws Exception {
        // The call passes the package, an app URI, a null URL and the id "7".
        play("install com.netflix.ninja", "call DeepLinking.openApp [\"com.netflix.ninja\", \"nflx://title/1\", null, \"7\"]");
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        // With no URL given, the data is a fixed web address for this package with iid set to the
        // id, not the app URI that was passed.
        assertEquals("http://www.netflix.com/browse?iid=7", started.getDataString());
        assertEquals("com.netflix.ninja", started.getComponent().getPackageName());
        assertEquals("RETURN DeepLinking.openApp true", app.out.get(app.out.size() - 1));
    }

    @Test
    public void deepLinkDataByUrlAndLauncher() throws Exception {
        // The second package is installed with the extra "tv" word. Its calls check an empty URL
        // with a null id, and an empty URI with a URL and an id.
        play("install com.netflix.ninja", "install com.partner.tv tv",
                "call DeepLinking.openApp [\"com.netflix.ninja\", \"nflx://title/1\", \"https://www.netflix.com/title/1\", \"\"]",
                "call DeepLinking.openApp [\"com.partner.tv\", \"partner://play/2\", \"\", null]",
                "call DeepLinking.openApp [\"com.partner.tv\", \"\", \"https://partner.example/p\", \"9\"]",
                "call DeepLinking.openApp [\"com.missing\", \"missing://x\", null, null]");
        // Robolectric gives the last started first.
        assertEquals("https://partner.example/p?iid=9", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        // An empty URL with a null id falls back to the app URI, and no source extra is added.
        Intent tv = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("partner://play/2", tv.getDataString());
        assertFalse(tv.hasExtra("source"));
        Intent netflix = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // A given URL with an empty id is used as it stands, without iid, and this package's
        // intent also carries a source extra.
        assertEquals("https://www.netflix.com/title/1", netflix.getDataString());
        assertEquals("30", netflix.getStringExtra("source"));
        // A package that is not installed makes openApp return false.
        assertEquals("RETURN DeepLinking.openApp false", app.out.get(app.out.size() - 1));
    }
}
