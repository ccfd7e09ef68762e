/*
 * Drives ADM push handling through JadoLauncher scripts and checks what reaches JavaScript or the
 * notification tray. Each test feeds script lines to one launcher, and its out list records the
 * emitted events and notifications. Registration, RECEIVE broadcasts and listener removal are
 * played in order, and the assertions search or index that list. One test also calls the v1
 * handler service directly by reflection. Another clears the emitter singleton to act as a fresh
 * process before any React context exists.
 */
package com.dorsafen.uk.jado.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.amazon.device.messaging.ADM;
import com.dorsafen.uk.jado.JadoLauncher;
import com.dorsafen.uk.jado.notifications.adm.ADMMessageHandlerService;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** ADM push, played as the launcher plays a script. */
@RunWith(RobolectricTestRunner.class)
public class AdmNotificationsTest {
    /**
     * Script prefix for a RECEIVE broadcast; callers append the extras object and a closing brace.
     * substring(10) drops the leading "broadcast " (nine letters and a space), so the rest parses
     * as JSON for JadoLauncher.intent.
     */
    private static final String RECEIVE = "broadcast {\"action\": \"com.amazon.device.messaging.intent.RECEIVE\", \"extras\": ";
    /**
     * One launcher per test instance; its out list accumulates every line the launcher logs, in
     * order.
     */
    private final JadoLauncher app = new JadoLauncher();

    private void play(String... lines) throws Exception {
        for (String line : lines) {
            app.step(line);
        }
    }

    @Test
    public void registrationMessagesAndNotification() throws Exception {
        // Listeners are set after start; the registration id then shows up as an odmRegistration
        // event.
        play("start", "call UiUtilities.setListenersForADM");
        String id = new ADM(RuntimeEnvironment.getApplication()).getRegistrationId();
        assertTrue(app.out.contains("JS RCTNativeAppEventEmitter.emit \"odmRegistration\" {\"admToken\":\"" + id + "\"}"));
        // A data-only push with EAS fields, then one with title and body; before background both
        // reach JS as admNotification events.
        play(RECEIVE + "{\"easChannel\": \"7\", \"easEventType\": \"TOR\"}}", RECEIVE + "{\"title\": \"New\", \"body\": \"Watch\"}}");
        // The EAS extras arrive as one JSON string under data, with its quotes escaped.
        assertTrue(app.out.contains("JS RCTNativeAppEventEmitter.emit \"admNotification\" {\"data\":\"{\\\"easEventType\\\":\\\"TOR\\\",\\\"easChannel\\\":\\\"7\\\"}\"}"));
        // The title/body push maps title to primaryHighlightColor and body to secondary.
        assertTrue(app.out.contains("JS RCTNativeAppEventEmitter.emit \"admNotification\" {\"primaryHighlightColor\":\"New\",\"secondary\":\"Watch\"}"));
        // After background, the same kind of push becomes a system notification, which is the last
        // out line.
        play("background", RECEIVE + "{\"title\": \"Tonight\", \"body\": \"Final at 8\"}}");
        // The package prefix is stripped so the tap target compares as MainActivity.
        assertEquals("NOTIFICATION channel=ion title=\"Tonight\" text=\"Final at 8\" color=#000000 largeIcon=false tap=MainActivity",
                app.out.get(app.out.size() - 1).replace("com.dorsafen.uk.jado.", ""));
        play("call UiUtilities.removeADMListeners");
        // Removing the listeners unregisters, which leaves no registration id.
        assertNull(new ADM(RuntimeEnvironment.getApplication()).getRegistrationId());
    }

    @Test
    public void easTimesReachJavaScriptAsNumbersThroughEitherHandler() throws Exception {
        String eas = "{\"easChannel\": \"7\", \"easEventType\": \"TOR\", \"easStartTime\": 1700000000, \"easDuration\": 600}";
        // First delivery goes through the launcher's broadcast path.
        play("start", RECEIVE + eas + "}");
        // The v1 handler service, which a device without ADM v2 runs, with the same push.
        ADMMessageHandlerService v1 = Robolectric.buildService(ADMMessageHandlerService.class).create().get();
        // onMessage is not public, so it is reached by reflection.
        Method onMessage = ADMMessageHandlerService.class.getDeclaredMethod("onMessage", Intent.class);
        onMessage.setAccessible(true);
        // The same extras, turned into an Intent from the broadcast JSON without its script word.
        onMessage.invoke(v1, JadoLauncher.intent(new JSONObject(RECEIVE.substring(10) + eas + "}")));
        // Exactly two events, one per handler, each carrying the times as bare numbers rather than
        // quoted strings.
        assertEquals(2, app.out.stream().filter(l -> l.startsWith("JS RCTNativeAppEventEmitter.emit \"admNotification\"")
                && l.contains("\\\"easStartTime\\\":1700000000") && l.contains("\\\"easDuration\\\":600")).count());
    }

    @Test
    public void pushesBeforeAnyReactContextCrashNothingAndTheTokenFollowsTheRegistration() throws Exception {
        // A new process: no React context has made the emitter yet.
        Field instance = ADMNotificationEmitter.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Nulling the static field removes the emitter singleton, as in a new process.
        instance.set(null, null);
        Application application = RuntimeEnvironment.getApplication();
        new ADM(application).startRegister();
        // The push arrives before any React context exists; idling the main looper delivers it,
        // and the test fails if that throws.
        application.sendBroadcast(JadoLauncher.intent(new JSONObject(RECEIVE.substring(10) + "{\"easChannel\": \"7\", \"easEventType\": \"TOR\"}}")));
        shadowOf(Looper.getMainLooper()).idle();
        play("start", "call UiUtilities.setListenersForADM");
        String id = new ADM(application).getRegistrationId();
        // The registration started earlier is emitted once the listeners are set, as the latest
        // out line.
        assertEquals("JS RCTNativeAppEventEmitter.emit \"odmRegistration\" {\"admToken\":\"" + id + "\"}", app.out.get(app.out.size() - 1));
    }
}
