/*
 * Default MainActivity state: it forwards keep-watching requests to the activity and lets key
 * events through.
 */
package com.dorsafen.uk.jado.keepwatching.state;

import android.view.KeyEvent;

import com.dorsafen.uk.jado.MainActivity;

public class NormalState implements State {

    private MainActivity activity;

    public NormalState(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean handleDispatchEvent(KeyEvent event, boolean slowerKeyPress) {
        // When slowerKeyPress is set, only repeats whose count is a multiple of 8 pass; for
        // example, counts 0, 8 and 16 dispatch while 1 to 7 are dropped.
        boolean isStoppedKeyEvent = event.getRepeatCount() % 8 != 0;
        // Without slowerKeyPress it always returns true.
        return !isStoppedKeyEvent || !slowerKeyPress;
    }

    @Override
    public void handleKeepWatching() {
        activity.handleKeepWatching();
    }

    @Override
    public String toString() {
        return "Normal State";
    }
}
