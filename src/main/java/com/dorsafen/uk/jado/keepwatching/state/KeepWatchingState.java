/*
 * MainActivity state used while the keep-watching prompt is active. Releasing the D-pad centre key
 * sends a keep-watching event with false, returns the activity to its normal state and then calls
 * the activity's keep-watching handler. Keep-watching requests that arrive in this state are
 * ignored.
 */
package com.dorsafen.uk.jado.keepwatching.state;

import android.util.Log;
import android.view.KeyEvent;

import com.dorsafen.uk.jado.MainActivity;

public class KeepWatchingState implements State {

    private MainActivity activity;


    public KeepWatchingState(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean handleDispatchEvent(KeyEvent event, boolean slowerKeyPress) {
        int keyCode = event.getKeyCode();
        Log.d("MainActivity", "keyCode: " + keyCode);

        // Only the release is acted on, so one press of the key triggers the sequence once rather
        // than on both down and up.
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER && event.getAction() == KeyEvent.ACTION_UP) {
            Log.d("MainActivity", "handleKeyDownEvent DPAD_CENTER_DETECTED");
            activity.sendKeepWatchingEvent(false);
            // The normal state is set before activity.handleKeepWatching runs, so that call
            // happens with the normal state already in place.
            activity.setState(activity.getNormalState());
            activity.handleKeepWatching();
        }
        // Every key event is reported as not to be dispatched while this state is active,
        // including the centre key that ended it.
        return false;
    }

    @Override
    public void handleKeepWatching() {
        // No respond for handle keep watching on keep watching state
    }

    @Override
    public String toString() {
        return "KeepWatching State";
    }
}
