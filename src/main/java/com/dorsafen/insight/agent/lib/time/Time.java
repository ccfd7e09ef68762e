/*
 * Clock abstraction that returns the current time, so the time source can be swapped.
 */
package com.dorsafen.insight.agent.lib.time;

public interface Time {
    Long getCurrentTime();
}
