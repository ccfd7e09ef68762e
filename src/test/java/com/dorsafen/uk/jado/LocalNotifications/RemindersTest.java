/*
 * Drives reminder scheduling through script lines that a JadoLauncher plays one at a time, then
 * checks the lines it records in its out list. On a phone, a created reminder must fire an alarm
 * and post a notification. On a TV it becomes unique WorkManager work named by its event id, and
 * the tests check that work's delay and the JavaScript event it emits. Removing a reminder or
 * cancelling all of them must stop any output. Background work is awaited by polling out between
 * simulated sleeps.
 */
package com.dorsafen.uk.jado.LocalNotifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.dorsafen.uk.jado.JadoLauncher;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Reminders on a phone and on a TV, played as the launcher plays a script. */
@RunWith(RobolectricTestRunner.class)
public class RemindersTest {
    /**
     * Prefix of a script call line; the bridge arguments follow it as a JSON array.
     */
    private static final String CREATE = "call LocalNotificationController.createLocalRemindNotification ";
    private static final String IMAGE = "http://127.0.0.1:18080/media/reminder.png";
    private final JadoLauncher app = new JadoLauncher();

    private void play(String... lines) throws Exception {
        for (String line : lines) {
            app.step(line);
        }
    }

    private String create(String eventId, String title, String start, String image) {
        // Arguments in order: event id, "0", title, body "Starts soon", the start expression left
        // unquoted (such as {now+60}), and the image URL. They come back as title, text and
        // largeIcon in the notification line.
        return CREATE + "[\"" + eventId + "\", \"0\", \"" + title + "\", \"Starts soon\", " + start + ", \"" + image + "\"]";
    }

    /** Lets the background threads (image fetch, disk executor) finish until a line with this text is printed. */
    private String await(String text) throws Exception {
        // Up to 50 rounds of 100 ms sleep, about 5 s of script time, before failing. Out is
        // rescanned from index 0 each round, so a line printed earlier is still found.
        for (int i = 0; i < 50; i++) {
            for (int j = 0; j < app.out.size(); j++) {
                if (app.out.get(j).contains(text)) return app.out.get(j);
            }
            play("sleep 100");
        }
        throw new AssertionError("no line with " + text + " in " + app.out);
    }

    @Test
    public void phoneAlarmPostsTheReminderNotification() throws Exception {
        // The reminder starts one minute ahead, so waiting 60000 ms reaches it and lets the alarm
        // fire.
        play("device phone", "start", create("1001", "News at Ten", "{now+60}", IMAGE), "wait 60000");
        assertEquals("NOTIFICATION channel=com.dorsafen.uk.jado.LocalNotifications.NOTIFICATION_CHANNEL title=\"News at Ten\""
                + " text=\"Starts soon\" color=#FFB300 largeIcon=true"
                + " tap=com.dorsafen.uk.jado.LocalNotifications.EVENT_REMINDER Bundle[{eventId=1001}]", await("NOTIFICATION"));
        assertTrue(app.out.contains("ALARM ReminderReceiver"));
    }

    @Test
    public void phoneReminderWithoutImageStillNotifiesAndARemovedOneNever() throws Exception {
        play("device phone", "start", create("1002", "Quiz", "{now+60}", "http://127.0.0.1:18080/media/none.png"),
                create("1003", "Removed", "{now+60}", IMAGE), "call LocalNotificationController.removeLocalRemindNotification [\"1003\"]",
                "wait 60000");
        // An image URL with no image behind it gives largeIcon=false, yet the notification is
        // still posted.
        assertTrue(await("NOTIFICATION").contains("title=\"Quiz\" text=\"Starts soon\" color=#FFB300 largeIcon=false"));
        // The extra sleep gives any late alarm for the removed 1003 time to appear; a count of
        // exactly one ALARM and one NOTIFICATION then shows it never fired.
        play("sleep 300");
        assertEquals(1, app.out.stream().filter(l -> l.startsWith("ALARM")).count());
        assertEquals(1, app.out.stream().filter(l -> l.startsWith("NOTIFICATION")).count());
    }

    @Test
    public void tvReminderWorkSendsTheRowsForItsStartTime() throws Exception {
        play("device tv", "start", create("2001", "Match of the Day", "{now+90}", IMAGE),
                create("2002", "Late Film", "{now+90}", IMAGE), create("2003", "Removed", "{now+90}", IMAGE), "sleep 300",
                "call LocalNotificationController.removeLocalRemindNotification [\"2003\"]", "sleep 300");
        // Work is unique per event id, so the name "2001" finds that reminder's work.
        List<WorkInfo> work = WorkManager.getInstance(RuntimeEnvironment.getApplication()).getWorkInfosForUniqueWork("2001").get();
        long delay = work.get(0).getInitialDelayMillis();
        // With the start 90 s ahead, an accepted delay of just under 60000 ms means the work runs
        // about 30 s before the start, less the time taken to play the earlier lines.
        assertTrue("delay " + delay, delay > 57000 && delay <= 60000);
        play("wait 61000");
        String event = await("tvReminder");
        // One event carries both 2001 and 2002 because they share a start time; 2003 was removed
        // before the work ran, so it must be absent.
        assertTrue(event, event.matches("JS RCTNativeAppEventEmitter.emit \"tvReminder\" \\[\\{\"title\":\"Match of the Day\","
                + "\"eventId\":\"2001\",\"startTime\":\\d+},\\{\"title\":\"Late Film\",\"eventId\":\"2002\",\"startTime\":\\d+}]"));
    }

    @Test
    public void tvRemindersCancelledBeforeTheirWorkSendNothing() throws Exception {
        // Waiting 200000 ms passes both the 90 s and the 200 s starts, so any work that survived
        // the cancel would have run.
        play("device tv", "start", create("2101", "Gone", "{now+90}", IMAGE), create("2102", "Gone too", "{now+200}", IMAGE),
                "sleep 300", "call LocalNotificationController.cancelAllReminders", "sleep 300", "wait 200000", "sleep 300");
        assertTrue(app.out.stream().noneMatch(l -> l.contains("tvReminder")));
    }
}
