/*
 * Receives a scheduled reminder broadcast, logs its event id with the current time, and passes the
 * intent to a new GenerateReminderNotification, which posts the notification.
 */
package com.dorsafen.uk.jado.LocalNotifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ReminderReceiver extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("ReminderReceiver", " ReminderReceiver onReceive: " + intent.getStringExtra("eventId") + " Time in milliseconds "+System.currentTimeMillis());

        new GenerateReminderNotification().handleReminder(context, intent);

    }

}
