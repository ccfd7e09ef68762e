/*
 * Null guard that throws IllegalArgumentException naming the argument, or else returns the
 * argument for use inline.
 */
package com.dorsafen.insight.agent.lib;

public class Check {
    public static <T> T requireNonNull(String argName, T arg) {
        if (arg == null) {
            throw new IllegalArgumentException(argName + " cannot be null.");
        }

        return arg;
    }
}
