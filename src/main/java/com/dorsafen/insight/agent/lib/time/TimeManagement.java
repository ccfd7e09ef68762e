/*
 * Holds the shared clock and creates an AgentTime the first time it is read while unset.
 */
package com.dorsafen.insight.agent.lib.time;

public class TimeManagement {
    private static Time timeManagementInstance = null;

    /**
     * Replaces any current clock with a new AgentTime.
     */
    public static void useDefaultTimeManagement() {
        timeManagementInstance = new AgentTime();
    }

    public static Time getTimeManagement() {
        if (timeManagementInstance == null) {
            useDefaultTimeManagement();
        }

        return timeManagementInstance;
    }
}
