/*
 * WorkManager task that reads the boolean "KeepWatching" from its input data. When it is true, the
 * task succeeds and hands the whole input back as its output data; otherwise it logs and fails. An
 * absent key counts as false.
 */
package com.dorsafen.uk.jado.keepwatching;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class KeepWatchingWorker extends Worker {

    /**
     * Used only as the log tag; the input key checked below is the different string
     * "KeepWatching".
     */
    public static String KEEP_WATCHING = "KEEPWATCHING";

    public KeepWatchingWorker(
            @NonNull Context context,
            @NonNull WorkerParameters params) {
        super(context, params);
    }

    @Override
    public ListenableWorker.Result doWork() {
        Data data = getInputData();
        Boolean value = getInputData().getBoolean("KeepWatching", false);
        if (value) {
            return ListenableWorker.Result.success(data);
        }
        Log.d(KEEP_WATCHING, KEEP_WATCHING + "doWork: ");
        // Fails when the flag is false.
        return ListenableWorker.Result.failure();
    }
}
