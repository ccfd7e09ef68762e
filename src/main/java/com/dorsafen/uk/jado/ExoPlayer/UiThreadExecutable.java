package com.dorsafen.uk.jado.ExoPlayer;

/**
 * Runs once then ends.
 */
interface UiThreadExecutable {
    /**
     * Carries out the task once per call; nothing here stops repeat calls.
     */
    void execute();
}
