/*
 * Error severity levels whose text form is capitalized for output.
 */
package com.dorsafen.insight.agent.api.enums;

public enum ErrorType {
    CRITICAL,
    RECOVERABLE,
    UNKNOWN;

    @Override
    public String toString() {
        String errorTypeStr;

        switch (this) {
            case CRITICAL:
                errorTypeStr = "Critical";
                break;
            case RECOVERABLE:
                errorTypeStr = "Recoverable";
                break;
            // Covers UNKNOWN, and also any constant added later without its own case, which would
            // then print as "Unknown".
            default:
                errorTypeStr = "Unknown";
        }

        return errorTypeStr;
    }
}
