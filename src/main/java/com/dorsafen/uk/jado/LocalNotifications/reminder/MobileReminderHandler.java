/*
 * Schedules reminders on phones through the system alarm service. Each reminder becomes a
 * broadcast to ReminderReceiver that carries the event's id, title, text and image URL and fires
 * at an exact wall-clock time, waking the device if needed. The alarm's PendingIntent is keyed by
 * a request code derived from the event id, so setReminder and cancelReminder for the same id
 * resolve to the same PendingIntent. The two bulk cancel methods only log.
 */
package com.dorsafen.uk.jado.LocalNotifications.reminder;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.dorsafen.uk.jado.LocalNotifications.LocalNotificationController;
import com.dorsafen.uk.jado.LocalNotifications.ReminderReceiver;

import java.util.Calendar;

public class MobileReminderHandler implements IReminderHandler {
    private Activity activity;

    public MobileReminderHandler(Activity activity){
        this.activity= activity;
    }

    @Override
    public void setReminder(String title, String text, String eventId, String imageUrl, long startTime) { // at time given in second
        Log.d("MobileReminder","<REMINDER>Mobile setReminder: ");
        Intent intentAlarm = new Intent(activity, ReminderReceiver.class);
        intentAlarm.putExtra("eventId",eventId);
        intentAlarm.putExtra("text", text);
        intentAlarm.putExtra("title",title);
        intentAlarm.putExtra("imageUrl", imageUrl);
        ComponentName receiver = new ComponentName(activity, ReminderReceiver.class);
        PackageManager pm = activity.getPackageManager();
        // The receiver must be enabled before the alarm fires; a disabled state set by earlier
        // builds' cancelReminder is kept across updates.
        pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        // The same event id always yields the same request code, so scheduling an id again updates
        // the existing PendingIntent's extras, and setExact replaces that PendingIntent's earlier
        // alarm instead of adding a second one.
        int requestCode=LocalNotificationController.eventIdToRequestCode(intentAlarm.getStringExtra("eventId"));
        PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, requestCode, intentAlarm,
                PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Service.ALARM_SERVICE);
        Calendar time=Calendar.getInstance();
        // Seconds are turned into milliseconds in long arithmetic, e.g. 1000 s becomes 1,000,000
        // ms.
        time.setTimeInMillis(startTime*1000L);
        alarmManager.setExact(AlarmManager.RTC_WAKEUP, time.getTimeInMillis(), pendingIntent);
    }

    @Override
    public void cancelReminder(String eventId) {
        Log.d("MobileReminder","<REMINDER>Mobile cancelReminder: ");
        int requestCode = LocalNotificationController.eventIdToRequestCode(eventId);
        // No extras are needed here because extras are not part of PendingIntent matching; the
        // same component and request code are enough to find the intent created by setReminder.
        Intent alarmIntent = new Intent(activity, ReminderReceiver.class);
        PendingIntent pendingAlarmIntent = PendingIntent.getBroadcast(activity, requestCode, alarmIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Service.ALARM_SERVICE);
        alarmManager.cancel(pendingAlarmIntent);
        // Cancelling the PendingIntent as well as the alarm removes it from the system, so later
        // lookups with this request code no longer find it.
        pendingAlarmIntent.cancel();

    }

    /**
     * Logs only; no alarms are removed by either bulk cancel method.
     */
    @Override
    public void cancelAllReminders(long time) {
        Log.d("MobileReminder","<REMINDER>cancelAllReminders: ");
    }

    @Override
    public void cancelAllReminders() {
        Log.d("MobileReminder","<REMINDER>cancelAllReminders: ");
    }
}
