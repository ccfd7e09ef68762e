/*
 * Holds the shared retry-delay strategy and creates an ExponentialWaitTimeWithJitter on first
 * access if none is set.
 */
package com.dorsafen.insight.agent.lib.time;

public class WaitTimeService {
    private static WaitTime waitTimeInstance = null;

    /**
     * Replaces any current strategy with a new default one.
     */
    public static void useDefaultWaitTimeImpl() {
        waitTimeInstance = new ExponentialWaitTimeWithJitter();
    }

    public static WaitTime getWaitTimeImpl() {
        if (waitTimeInstance == null) {
            useDefaultWaitTimeImpl();
        }

        return waitTimeInstance;
    }
}
