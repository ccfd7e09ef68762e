/*
 * Default clock that reports wall-clock time in milliseconds since the Unix epoch.
 */
package com.dorsafen.insight.agent.lib.time;

public class AgentTime implements Time {
    public Long getCurrentTime() {
        return System.currentTimeMillis();
    }
}
