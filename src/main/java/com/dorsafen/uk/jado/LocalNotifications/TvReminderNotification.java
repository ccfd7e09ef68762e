/*
 * Delivers TV reminders as a tvReminder event to JavaScript rather than as system notifications.
 * handleReminders queries the stored reminders for one start time on the disk I/O executor. It
 * turns each row into a map of title, event id and start time, and sends them all in one array
 * through the emitter captured at construction.
 */
package com.dorsafen.uk.jado.LocalNotifications;

import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.dorsafen.uk.jado.database.IonDatabase;
import com.dorsafen.uk.jado.database.ReminderEntity;
import com.dorsafen.uk.jado.uiUtilities.IonExecutors;

import java.util.List;

public class TvReminderNotification {
    private static final String TAG = "TVReminder";
    /**
     * Captured once, so if the emitter had not been created yet it stays null and the event is
     * skipped.
     */
    private LaunchContentEmitter launchContentEmitter;
    private IonDatabase mIonDataBase;
    private IonExecutors ionExecutors;

    public TvReminderNotification(IonDatabase ionDatabase) {
        launchContentEmitter = LaunchContentEmitter.getInstance();
        ionExecutors = IonExecutors.getInstance();
        mIonDataBase = ionDatabase;
    }

    private WritableMap mapOfReminder(ReminderEntity reminderEntity) {
        WritableMap reminderAlertMap = new WritableNativeMap();
        reminderAlertMap.putString(LocalNotificationController.NOTIFICATION_TITLE, reminderEntity.getEvent_title());
        reminderAlertMap.putString(LocalNotificationController.NOTIFICATION_EVENT_ID, reminderEntity.getEvent_id());
        // The long start time is narrowed to int for the map, so values outside int range keep
        // only their low 32 bits.
        reminderAlertMap.putInt(LocalNotificationController.NOTIFICATION_EVENT_START_TIME, (int) reminderEntity.getStart_time());
        return reminderAlertMap;
    }

    public void handleReminders(final long startTime) {
        Log.d(TAG, LocalNotificationController.TAG_REMINDER + "handleReminders: StartTime " + startTime);
        ionExecutors.diskIO().execute(new Runnable() {
            @Override
            public void run() {
                List<ReminderEntity> reminderEntities = mIonDataBase.reminderDAO().getReminderByStartTime(startTime);
                Log.d(TAG, LocalNotificationController.TAG_REMINDER + "handleReminders run: " + reminderEntities.size());
                // Nothing is sent when no reminder has this start time.
                if (reminderEntities == null || reminderEntities.isEmpty()) return;
                WritableArray writableArray = Arguments.createArray();

                for (ReminderEntity reminderEntity : reminderEntities) {
                    writableArray.pushMap(mapOfReminder(reminderEntity));
                }
                Log.d(TAG, LocalNotificationController.TAG_REMINDER + "run: " + writableArray.size());
                // Sent only when an emitter was available at construction.
                if (writableArray.size() > 0 && launchContentEmitter != null)
                    launchContentEmitter.sendTVReminder(writableArray);
            }
        });
    }
}
