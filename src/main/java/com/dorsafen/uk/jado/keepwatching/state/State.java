package com.dorsafen.uk.jado.keepwatching.state;

import android.view.KeyEvent;

public interface State {
    // A flag to dispatch the key event or not.
    boolean handleDispatchEvent(KeyEvent event, boolean slowerKeyPress);

    void handleKeepWatching();
}
