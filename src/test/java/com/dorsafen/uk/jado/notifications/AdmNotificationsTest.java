package com.dorsafen.uk.jado.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.amazon.device.messaging.ADM;
import com.dorsafen.uk.jado.JadoLauncher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** ADM push (J14), played as the launcher plays a script. */
@RunWith(RobolectricTestRunner.class)
public class AdmNotificationsTest {
    private static final String RECEIVE = "broadcast {\"action\": \"com.amazon.device.messaging.intent.RECEIVE\", \"extras\": ";
    private final JadoLauncher app = new JadoLauncher();

    private void play(String... lines) throws Exception {
        for (String line : lines) {
            app.step(line);
        }
    }

    @Test
    public void j14RegistrationMessagesAndNotification() throws Exception {
        play("start", "call UiUtilities.setListenersForADM");
        String id = new ADM(RuntimeEnvironment.getApplication()).getRegistrationId();
        assertTrue(app.out.contains("JS RCTNativeAppEventEmitter.emit \"odmRegistration\" {\"admToken\":\"" + id + "\"}"));
        play(RECEIVE + "{\"easChannel\": \"7\", \"easEventType\": \"TOR\"}}", RECEIVE + "{\"title\": \"New\", \"body\": \"Watch\"}}");
        assertTrue(app.out.contains("JS RCTNativeAppEventEmitter.emit \"admNotification\" {\"data\":\"{\\\"easEventType\\\":\\\"TOR\\\",\\\"easChannel\\\":\\\"7\\\"}\"}"));
        assertTrue(app.out.contains("JS RCTNativeAppEventEmitter.emit \"admNotification\" {\"primaryHighlightColor\":\"New\",\"secondary\":\"Watch\"}"));
        play("background", RECEIVE + "{\"title\": \"Tonight\", \"body\": \"Final at 8\"}}");
        assertEquals("NOTIFICATION channel=ion title=\"Tonight\" text=\"Final at 8\" color=#000000 largeIcon=false tap=MainActivity",
                app.out.get(app.out.size() - 1).replace("com.dorsafen.uk.jado.", ""));
        play("call UiUtilities.removeADMListeners");
        assertNull(new ADM(RuntimeEnvironment.getApplication()).getRegistrationId());
    }
}
