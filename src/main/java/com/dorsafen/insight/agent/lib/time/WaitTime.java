/*
 * Strategy for the wait before a given retry; the default implementation returns milliseconds.
 */
package com.dorsafen.insight.agent.lib.time;

public interface WaitTime {
    long getWaitTime(int retry);
}
