/*
 * Builds and posts the phone notification for one reminder broadcast. handleReminder copies the
 * broadcast's extras into fields and starts the task; doInBackground downloads the image on a
 * worker thread; onPostExecute then builds the notification on the main thread. The notification
 * uses the image as its large icon, takes its tint from the platform config, and opens the
 * reminder intent when tapped. Each instance serves a single broadcast.
 */
package com.dorsafen.uk.jado.LocalNotifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.dorsafen.ion.ignite.R;
import com.dorsafen.uk.jado.config.ConfigProvider;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;

public class GenerateReminderNotification extends AsyncTask<String, Void, Bitmap> {

    /**
     * Set by handleReminder before execute, then read on the worker thread and in onPostExecute.
     */
    private Context mContext;
    private String title, message, eventId, imageUrl;
    private int notificationId;

    @Override
    protected Bitmap doInBackground(String... strings) {
        // The task's arguments are ignored and imageUrl is used instead. A malformed URL or an I/O
        // failure is only printed and leaves the bitmap null, so the notification then has no
        // large icon.
        Bitmap bitmap = null;
        try {
            URL url = new URL(imageUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            // try-with-resources closes the stream, and the finally disconnects even when decoding
            // throws.
            try (InputStream input = connection.getInputStream()) {
                bitmap = BitmapFactory.decodeStream(input);
            } finally {
                connection.disconnect();
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();

        } catch (IOException e) {
            e.printStackTrace();
        }


        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        super.onPostExecute(bitmap);

        // The request code is the same number as the notification id, both derived from eventId.
        // FLAG_ONE_SHOT lets the PendingIntent be sent only once.
        Intent intent = new Intent(LocalNotificationController.EVENT_REMINDER);
        intent.putExtra(LocalNotificationController.NOTIFICATION_EVENT_ID, eventId);
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, LocalNotificationController.eventIdToRequestCode(eventId), intent, PendingIntent.FLAG_ONE_SHOT);

        NotificationManager notificationManager;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager = mContext.getSystemService(NotificationManager.class);
        } else {
            notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        NotificationCompat.Builder notification = new NotificationCompat.Builder(mContext, LocalNotificationController.EVENT_REMINDER);
        notification.setContentTitle(title);
        notification.setSmallIcon(R.drawable.icon_notification);
        notification.setContentText(message);
        notification.setDefaults(Notification.DEFAULT_ALL);
        notification.setPriority(NotificationCompat.PRIORITY_MAX);
        notification.setContentIntent(pendingIntent);
        notification.setLargeIcon(bitmap);
        notification.setAutoCancel(true);

        // The default colour stays when reading the config throws, for example if it is null or
        // colourTheme or primaryHighlightColor is missing or of another type. The exception is
        // only printed.
        JSONObject platformConfig = ConfigProvider.getFileAsJson("platformconfig");
        String primaryHighlightColor = "#35FFA7";//default highlight colour
        try {
            JSONObject colourPalette = (JSONObject) platformConfig.get("colourTheme");
            primaryHighlightColor = (String) colourPalette.get("primaryHighlightColor");
        } catch (Exception e) {
            e.printStackTrace();
        }
        notification.setColor(Color.parseColor(primaryHighlightColor));

        // Channels exist only from API 26. Creating a channel whose id already exists does not add
        // a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(LocalNotificationController.NOTIFICATION_CHANNEL, "Event Reminders", NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(notificationChannel);
            notification.setChannelId(LocalNotificationController.NOTIFICATION_CHANNEL);
        }
        // Because the id comes from the event, a later reminder for the same event replaces the
        // earlier one on screen.
        notificationManager.notify(notificationId, notification.build());
    }

    /**
     * Call once per instance, because an AsyncTask can be executed only once. For an eventId of
     * "42", both the notification id and the request code are 42.
     */
    public void handleReminder(Context context, Intent intent) {
        Log.d("ReminderNotification", "ReminderReceiver handleReminders: mobile with intent");
        mContext = context;

        title = intent.getStringExtra(LocalNotificationController.NOTIFICATION_TITLE);
        message = intent.getStringExtra(LocalNotificationController.NOTIFICATION_TEXT);
        eventId = intent.getStringExtra(LocalNotificationController.NOTIFICATION_EVENT_ID);
        imageUrl = intent.getStringExtra(LocalNotificationController.NOTIFICATION_IMAGE_URL);
        notificationId = LocalNotificationController.eventIdToRequestCode(eventId);
        execute();

    }
}
