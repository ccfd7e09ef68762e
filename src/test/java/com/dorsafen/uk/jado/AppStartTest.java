package com.dorsafen.uk.jado;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.dorsafen.uk.jado.config.ConfigProvider;
import com.google.android.gms.cast.framework.CastContext;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start and the jobs on it, played as the launcher plays a script. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private final JadoLauncher app = new JadoLauncher();

    private List<String> play(String... lines) throws Exception {
        for (String line : lines) {
            app.step(line);
        }
        return app.out;
    }

    @Test
    public void startBuildsEveryPackageAndReadsTheConfig() throws Exception {
        play("start");
        assertTrue(app.out.contains("MODULES [KeyEventModule, DeepLinking, ConfigProvider, OrientationHandler, "
                + "ExoPlayerController, ExoEvents, AndroidImmersive, BatchEpgViews, LocalAuthenticationController, "
                + "UiUtilities, DeviceInformation, LocalNotificationController, ReminderEvents, LaunchController, "
                + "LocalStorage, HapticFeedback, ADMNotificationEmitter, JadoLogger]"));
        assertTrue(app.out.contains("VIEWS [RCTView, DatePickerManager, PlayerController, BufferIndicator]"));
        assertTrue(app.out.stream().anyMatch(l -> l.matches("JS AppRegistry.runApplication \"Jado\" "
                + "\\{\"rootTag\":\\d+,\"initialProps\":\\{\"version\":\"1.11.80\"}}")));
        assertNotNull(ConfigProvider.getInstance());
    }

    @Test
    public void intentsBecomeLaunchEventsAndKeys() throws Exception {
        play("start {\"action\": \"android.intent.action.VIEW\", \"data\": \"jadodeeplinking://content/vod/1234\"}",
                "intent {\"action\": \"com.dorsafen.uk.jado.LocalNotifications.EVENT_REMINDER\", \"extras\": {\"eventId\": \"ev-42\"}}",
                "intent {\"action\": \"com.dorsafen.uk.jado.action.GUIDE\"}");
        assertTrue(app.out.contains("JS RCTNativeAppEventEmitter.emit \"launchedFromExternalEntity\" {\"contentId\":\"1234\","
                + "\"contentType\":\"VOD\",\"launchType\":\"DEEP_LINKING\",\"launchUri\":\"jadodeeplinking://content/vod/1234\",\"showConfirmPopup\":true}"));
        assertTrue(app.out.contains("JS RCTNativeAppEventEmitter.emit \"launchedFromExternalEntity\" {\"contentId\":\"ev-42\","
                + "\"contentType\":\"BTV_EVENT\",\"launchType\":\"REMINDER\",\"launchUri\":\"\",\"showConfirmPopup\":false}"));
        assertTrue(app.out.contains("JS RCTDeviceEventEmitter.emit \"onKeyUp\" {\"keyCode\":172,\"action\":0,\"pressedKey\":\"\\u0000\"}"));
    }

    @Test
    public void launchControllerAnswersTheStoredLaunchOnce() throws Exception {
        play("start {\"action\": \"android.intent.action.VIEW\", \"data\": \"jadodeeplinking://content/live/77\"}",
                "call LaunchController.wasLaunchedExternally", "call LaunchController.wasLaunchedExternally");
        assertTrue(app.out.contains("CALLBACK LaunchController.wasLaunchedExternally true \"77\" \"BTV_EVENT\" \"DEEP_LINKING\" false \"jadodeeplinking://content/live/77\""));
        assertEquals("CALLBACK LaunchController.wasLaunchedExternally false \"empty\" \"empty\" \"empty\" false \"empty\"",
                app.out.get(app.out.size() - 1));
    }

    @Test
    public void keysReachJavaScriptUntilKeepWatchingHoldsThem() throws Exception {
        play("key DPAD_DOWN");
        assertTrue(app.out.contains("JS RCTDeviceEventEmitter.emit \"onKeyDown\" {\"keyCode\":20,\"action\":0,\"pressedKey\":\"\\u0000\"}"));
        assertTrue(app.activity().onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
        play("wait 14400000");
        assertTrue(app.out.contains("JS RCTNativeAppEventEmitter.emit \"KEEPWATCHING\" {\"show\":true}"));
        int before = app.out.size();
        play("key DPAD_DOWN");
        assertEquals(before, app.out.size());
        play("key DPAD_CENTER", "key DPAD_UP");
        assertEquals("JS RCTNativeAppEventEmitter.emit \"KEEPWATCHING\" {\"show\":false}", app.out.get(before));
        assertTrue(app.out.get(app.out.size() - 1).contains("\"onKeyUp\" {\"keyCode\":19"));
    }

    @Test
    public void castContextTakesTheReceiverFromTheConfig() throws Exception {
        play("start");
        assertEquals("CC1AD845", CastContext.getSharedInstance(RuntimeEnvironment.getApplication())
                .getCastOptions().getReceiverApplicationId());
    }
}
