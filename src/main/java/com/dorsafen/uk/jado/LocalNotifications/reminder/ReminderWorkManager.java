/*
 * Runs as a WorkManager worker once its delayed request comes due, copying the reminder fields it
 * was given (start time, title, text, event id, image URL) into its output Data together with a
 * "reminder success" marker. Whoever observes the finished work can read those fields to raise the
 * reminder. Any throwable during the copy is logged and turns the result into failure instead of a
 * crash.
 */
package com.dorsafen.uk.jado.LocalNotifications.reminder;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

/**
 * Worker manager to handle lifecycle of worker class
 */
public class ReminderWorkManager extends Worker {

    private static final String TAG = "ReminderWorkManager";

    public ReminderWorkManager(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        try {
            Log.d(TAG, "<REMINDER> doWork: worker performing work");
            Data inputData = getInputData();
            Data.Builder outputData = new Data.Builder();
            outputData.putString("reminder", "reminder success");
            // A missing start time is copied as 0; missing string fields are copied as null.
            outputData.putLong("startTime", inputData.getLong("startTime",0));
            outputData.putString("title", inputData.getString("title"));
            outputData.putString("text", inputData.getString("text"));
            outputData.putString("eventId", inputData.getString("eventId"));
            outputData.putString("imageUrl", inputData.getString("imageUrl"));
            return ListenableWorker.Result.success(outputData.build());
        }catch (Throwable th){
            Log.d(TAG, "<REMINDER> doWork: exception= "+th);
        }
        // Reached only when the copy above threw.
        return ListenableWorker.Result.failure();
    }
}
