/*
 * Wraps a UiThreadExecutable as a Runnable, so each run calls its execute once.
 */
package com.dorsafen.uk.jado.ExoPlayer;

/**
 * Class to run one time tasks.
 */

public class TaskRunnable implements Runnable {

    private UiThreadExecutable oneTimeTask;

    TaskRunnable(UiThreadExecutable task){
        this.oneTimeTask = task;
    }

    @Override
    public void run() {
        oneTimeTask.execute();
    }
}
