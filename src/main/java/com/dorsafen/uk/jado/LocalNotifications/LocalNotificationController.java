/*
 * React module through which JavaScript schedules and cancels event reminders. create records
 * whether the device is a TV, and each bridge method delegates to a reminder handler. That handler
 * is chosen on the first onHostResume that can build it: a TvReminderHandler backed by the
 * database on TV, or a MobileReminderHandler otherwise. Until then, every reminder call does
 * nothing. eventIdToRequestCode is also used by the notification code, so an event's request code
 * and notification id match.
 */
package com.dorsafen.uk.jado.LocalNotifications;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;

import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.dorsafen.uk.jado.LocalNotifications.reminder.IReminderHandler;
import com.dorsafen.uk.jado.LocalNotifications.reminder.MobileReminderHandler;
import com.dorsafen.uk.jado.LocalNotifications.reminder.TvReminderHandler;
import com.dorsafen.uk.jado.database.IonDatabase;

public class LocalNotificationController extends ReactContextBaseJavaModule implements LifecycleEventListener {

    private static final String TAG = "NotifyController";
    /**
     * These are the intent action and notification channel id, followed by the key names used in
     * intent extras and JavaScript maps by the notification classes.
     */
    public static final String EVENT_REMINDER = "com.dorsafen.uk.jado.LocalNotifications.EVENT_REMINDER";
    public static final String NOTIFICATION_CHANNEL = "com.dorsafen.uk.jado.LocalNotifications.NOTIFICATION_CHANNEL";
    public static final String NOTIFICATION_EVENT_ID = "eventId";
    public static final String NOTIFICATION_EVENT_START_TIME = "startTime";
    public static final String NOTIFICATION_TITLE = "title";
    public static final String NOTIFICATION_TEXT = "text";
    public static final String NOTIFICATION_IMAGE_URL = "imageUrl";
    public static final String TAG_REMINDER = "<REMINDER>";

    /**
     * Static, so the latest create call sets it for every instance.
     */
    private static boolean isTV;
    private IReminderHandler reminderHandler;
    private IonDatabase mIonDatabase;

    private LocalNotificationController(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    public static LocalNotificationController create(ReactApplicationContext reactContext) {
        UiModeManager uiModeManager = (UiModeManager) reactContext.getSystemService(Context.UI_MODE_SERVICE);
        isTV = uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
        return new LocalNotificationController(reactContext);
    }

    /**
     * Reads eventId as decimal digits: "507" gives ((0*10+5)*10+0)*10+7 = 507, and an empty id
     * gives 0. Characters are not checked, so a non-digit adds its offset from '0'. Long ids wrap
     * around in int arithmetic, and a null id throws NullPointerException.
     */
    public static int eventIdToRequestCode(String eventId) {
        int requestCode = 0;
        for (int i = 0; i < eventId.length(); ++i)
            requestCode = requestCode * 10 + (eventId.charAt(i) - '0');
        return requestCode;
    }

    @Override
    public void initialize() {
        // Registers for lifecycle callbacks, which is what lets onHostResume choose the handler.
        getReactApplicationContext().addLifecycleEventListener(this);
    }


    @ReactMethod
    public void createLocalRemindNotification(String eventId, String startTime, String title, String message, int reminderTime, String imageUrl) {
        Log.d(TAG, TAG_REMINDER + " createLocalRemindNotification: reminderTime " + reminderTime);
        if (reminderHandler != null) {
            reminderHandler.setReminder(title, message, eventId, imageUrl, reminderTime);
        }
    }

    @ReactMethod
    public void removeLocalRemindNotification(String eventId) {
        if (reminderHandler != null)
            reminderHandler.cancelReminder(eventId);
    }

    @ReactMethod
    public void removeAllReminders(int reminderTime) {
        if (reminderHandler != null) {
            reminderHandler.cancelAllReminders(reminderTime);
        }
    }

    @ReactMethod
    public void cancelAllReminders() {
        if (reminderHandler != null)
            reminderHandler.cancelAllReminders();
    }

    @Override
    public void onHostResume() {
        // No activity is current yet while the modules initialize: the handler is chosen once the
        // host resumes with one.
        if (reminderHandler != null) return;
        // On TV the handler needs an activity to reach the database; with none, it stays null and
        // the next resume tries again. On a phone the handler is created even if
        // getCurrentActivity returns null.
        if (isTV) {
            if (getCurrentActivity() != null) {
                mIonDatabase = IonDatabase.getIonDatabase(getCurrentActivity().getApplicationContext());
                reminderHandler = new TvReminderHandler(mIonDatabase);
            }
        } else {
            reminderHandler = new MobileReminderHandler(getCurrentActivity());
        }
    }

    @Override
    public void onHostPause() {

    }

    @Override
    public void onHostDestroy() {

    }

    @Override
    public String getName() {
        return "LocalNotificationController";
    }


}
