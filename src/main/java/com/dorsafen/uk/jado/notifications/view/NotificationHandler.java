/*
 * Decides how a received push reaches the user. A process-wide singleton keeps a foreground flag
 * that its lifecycle callbacks update once it is added as an observer. In the foreground, title
 * and body pushes go to JavaScript as events. Otherwise they are posted as system notifications,
 * through the "ion" channel on Android O and later and through NotificationCompat before that.
 * Data messages are wrapped in a map and emitted to JavaScript.
 */
package com.dorsafen.uk.jado.notifications.view;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.dorsafen.ion.ignite.R;
import com.dorsafen.uk.jado.MainActivity;
import com.dorsafen.uk.jado.notifications.ADMNotificationEmitter;

public class NotificationHandler implements LifecycleObserver {

    /**
     * volatile so that the double-checked locking in getInstance publishes a fully constructed
     * object to other threads.
     */
    private static volatile NotificationHandler sInstance;
    /**
     * Starts false, so any push arriving before the first ON_RESUME is posted as a system
     * notification.
     */
    private boolean appForeground = false;

    public static NotificationHandler getInstance() {
        if (sInstance == null) {
            synchronized (NotificationHandler.class) {
                // The second check inside the lock stops two threads that both saw null from each
                // creating an instance.
                if (sInstance == null)
                    sInstance = new NotificationHandler();
            }
        }
        return sInstance;
    }

    public void addNotificationToDevice(Context context, String title, String body) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 with the same intent returns the same PendingIntent each time, opening
        // MainActivity.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
        // The channel id "ion" matches the channel created on O and later; below O,
        // NotificationCompat ignores it.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "ion")
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title)
                .setContentText(body)
                .setContentIntent(resultPendingIntent)
                .setAutoCancel(true);
        // Fixed id 22 means each new push replaces the previous notification instead of stacking.
        notificationManager.notify(22, notificationBuilder.build());
    }

    private void createNotificationChannel(Context context, String title, String body) {
        // Creating a channel that already exists only updates its name and description, so calling
        // this on every push is allowed. The description is reset to the latest title.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("ion", 
            "ion", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(title);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
            // Posting happens inside this branch, so below O this method shows nothing.
            // handlePushNotification only calls it on O and later.
            triggerNotification(context, notificationManager, title, body, "ion");
        }
    }

    private void triggerNotification(Context context, NotificationManager notificationManager, String title, String body, String channelId) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
        Notification notification = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notification = new Notification.Builder(context, channelId)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setContentIntent(resultPendingIntent)
                    .setAutoCancel(true).build();
            // Fixed id 23: on this path, a new push replaces the previous notification.
            notificationManager.notify(23, notification);
        }

    }

    public void showNotificationInApp(Context context, String title, String body) {
        WritableMap params = new WritableNativeMap();
        // JS reads the title from "primaryHighlightColor" and the body from "secondary".
        params.putString("primaryHighlightColor", title);
        params.putString("secondary", body);
        ADMNotificationEmitter.getInstance().sendADMNotification(params);
    }

    public void handlePushNotification(Context context, String title, String body) {
        Log.d("NotificationBackground", "onRegistered handlePushNotification: appForeground = " + appForeground + " title= " + " content= " + body);
        // For example, after ON_RESUME a push titled "A" becomes a JS event. After ON_STOP on API
        // 26, it is posted on channel "ion" with id 23.
        if (appForeground) {
            showNotificationInApp(context, title, body);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                createNotificationChannel(context, title, body);
            } else {
                addNotificationToDevice(context, title, body);
            }
        }
    }


    /**
     * Always emitted to JS, even when the app is in the background; dropped while the process has
     * no React context (no emitter yet).
     */
    public void handleDataMessage(Context context, String dataMessage) {
        Log.d("NotificationBackground", "onRegistered handleDataMessage: appForeground = " + appForeground + " dataMessage= " + dataMessage);
        WritableMap params = new WritableNativeMap();
        // The JSON arrives as a single string under "data", not as a nested map.
        params.putString("data", dataMessage);
        if (ADMNotificationEmitter.getInstance() != null)
            ADMNotificationEmitter.getInstance().sendADMNotification(params);
    }

    /**
     * Background is marked at ON_STOP rather than ON_PAUSE, so a paused but still visible app
     * keeps receiving in-app events.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void stop() {
        Log.d("NotificationBackground", "stop: ");
        appForeground = false;
    }

    /**
     * Set at ON_RESUME, so the flag turns true only once the app is fully in the foreground.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void resume() {
        Log.d("NotificationBackground", "resume: ");
        appForeground = true;
    }
}
