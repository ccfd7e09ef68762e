/*
 * Keeps TV reminders as rows in the reminder table and queues one delayed WorkManager request per
 * start time, which later runs ReminderWorkManager with the reminder's fields. Each database step
 * is submitted to the shared disk-I/O executor, so every public method returns before its change
 * is applied. setReminder inserts a row and schedules work only when no row yet exists for that
 * start time. The cancel paths delete rows; none of them calls WorkManager.
 */
package com.dorsafen.uk.jado.LocalNotifications.reminder;

import android.util.Log;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.dorsafen.uk.jado.database.IonDatabase;
import com.dorsafen.uk.jado.database.ReminderEntity;
import com.dorsafen.uk.jado.uiUtilities.IonExecutors;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class TvReminderHandler implements IReminderHandler {

    /**
     * Used by the bulk removal tasks; addReminderToDB and cancelReminderFromDB use the database
     * passed to them instead.
     */
    private IonDatabase mIonDataBase;
    private IonExecutors ionExecutors;
    public TvReminderHandler(final IonDatabase ionDatabase){
        mIonDataBase=ionDatabase;
        ionExecutors = IonExecutors.getInstance();
    }
    @Override
    public void setReminder(final String title, final String text, final String eventId, final String imageUrl, final long startTime) {
        Log.d("TvNotificationHandler", "<REMINDER>setReminder: ");
            // The reminder text is stored and scheduled as the subtitle argument.
            addReminderToDB(startTime,title,eventId,imageUrl,text,mIonDataBase);
    }

    @Override
    public void cancelReminder(final String eventId) {
        Log.d("TvNotificationHandler","<REMINDER> cancelUniqueWork: request" + eventId );
        cancelReminderFromDB(eventId,mIonDataBase);

    }

    @Override
    public void cancelAllReminders(long time) {
        Log.d("TvNotificationHandler","<REMINDER>cancelAllReminders: ");
        removeAllReminderForGivenTime(time);
    }

    @Override
    public void cancelAllReminders() {
        removeAllReminders();
        deleteReminderData();
    }

    /**
     * Public so callers can pass a database other than the one held in the field.
     */
    public void addReminderToDB(final long eventStartTime, final String title, final String eventId, final String imageUrl, final String subtitle, final IonDatabase ionDatabase) {
        Log.d("TvNotificationHandler","<REMINDER>addReminderToDB: ");
        ionExecutors.diskIO().execute(new Runnable() {
            @Override
            public void run() {
                // Queried before the insert below, so the list holds only reminders that already
                // existed; querying after the insert would never give an empty list and nothing
                // would be scheduled.
                List<ReminderEntity> reminderEntityList =  ionDatabase.reminderDAO().getReminderByStartTime(eventStartTime);
                Log.d("TvNotificationHandler", "<REMINDER>addReminderToDB : reminderEntityList "+reminderEntityList.size());
                // The current time in milliseconds is stored alongside the event's start time.
                ReminderEntity reminderEntity = new ReminderEntity(eventId, title,eventStartTime,System.currentTimeMillis());
                ionDatabase.reminderDAO().insertReminderData(reminderEntity);
                // Only the first reminder for a start time queues work. For two events both
                // starting at 5000 s, the first sees no rows and schedules under its own id, title
                // and text; the second only adds its row.
                if(reminderEntityList==null || reminderEntityList.isEmpty()) {// schedule only once per start time
                    scheduleWorkManager(title,subtitle,eventId,imageUrl,eventStartTime);
                }
            }
        });
    }

    private void scheduleWorkManager(String title, String text, String eventId, String imageUrl, long startTime){
        Log.d("TvNotificationHandler", "<REMINDER> reminderTime: "+(startTime));
        // Start time arrives in seconds; multiplying by the int literal still runs in long because
        // startTime is long.
        long reminderTime=startTime*1000;
         Log.d("TvNotificationHandler", "<REMINDER> reminderTime: "+(reminderTime));
        // adding -30 seconds for pre-reminder
        long initialDelay = reminderTime - 30000L-System.currentTimeMillis(); // time the event need to start
        Log.d("TvNotificationHandler", "<REMINDER> setWorkReqToTriggerReminder: reminderTime in seconds: "+initialDelay );

        //Adding data to pass to Worker Manager
        Data.Builder builder = new Data.Builder();
        builder.putString("workRequestType", "reminderWorker");
        builder.putLong("startTime", startTime);
        builder.putString("eventId", eventId);
        builder.putString("title",title);
        builder.putString("text",text);
        builder.putString("imageUrl",imageUrl);
        Data data=builder.build();

        //build one time work request for the reminder
        OneTimeWorkRequest oneTimeWorkRequest = new OneTimeWorkRequest.Builder(ReminderWorkManager.class).setInitialDelay(initialDelay, TimeUnit.MILLISECONDS).setInputData(data).addTag("reminderWorkReq").build();
        // Work is unique per event id; REPLACE cancels any pending request with that id and queues
        // this one in its place.
        WorkManager.getInstance().enqueueUniqueWork(eventId, ExistingWorkPolicy.REPLACE, oneTimeWorkRequest);
        Log.d("TvNotificationHandler", "<REMINDER> setWorkReqToTriggerReminder: request queued" + eventId);
    }



    /**
     * Deletes the one stored row for the event; if none exists the task does nothing.
     */
    private void cancelReminderFromDB(final String eventId, final IonDatabase ionDatabase) {
        Log.d("TvNotificationHandler","<REMINDER>cancelReminderFromDB: ");
        ionExecutors.diskIO().execute(new Runnable() {
            @Override
            public void run() {
                ReminderEntity reminderEntity = ionDatabase.reminderDAO().getReminder(eventId);
                if (reminderEntity != null) {
                    ionDatabase.reminderDAO().deleteReminder(reminderEntity);
                }
            }
        });
    }

    /**
     * Deletes every stored row with the given start time, one row at a time.
     */
    private void removeAllReminderForGivenTime(final long startTime) {

        ionExecutors.diskIO().execute(new Runnable() {
            @Override
            public void run() {
                List<ReminderEntity> reminderEntityList =  mIonDataBase.reminderDAO().getReminderByStartTime(startTime);
                for (ReminderEntity reminder : reminderEntityList)
                    mIonDataBase.reminderDAO().deleteReminder(reminder);
            }
        });

    }

    /**
     * Clears the reminder table through the DAO's bulk delete.
     */
    private void deleteReminderData() {
        ionExecutors.diskIO().execute(new Runnable() {
            @Override
            public void run() {
                mIonDataBase.reminderDAO().deleteReminderTable();
            }
        });
    }


    /**
     * Deletes each stored reminder row individually, then cancelAllReminders also submits the bulk
     * table delete.
     */
    private void removeAllReminders() {

        ionExecutors.diskIO().execute(new Runnable() {
            @Override
            public void run() {
                List<ReminderEntity> reminderEntityList =  mIonDataBase.reminderDAO().getAllReminders();
                for (ReminderEntity reminder : reminderEntityList)
                    mIonDataBase.reminderDAO().deleteReminder(reminder);
            }
        });

    }
}
