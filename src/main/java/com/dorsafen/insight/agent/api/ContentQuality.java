/*
 * Video quality levels with display labels; both the reflective JSON serializer and the
 * quality-changed event use toString, so these labels are what gets sent.
 */
package com.dorsafen.insight.agent.api;

public enum ContentQuality {
    HD,
    SD,
    Q4K,
    Q8K,
    UNKNOWN;

    @Override
    public String toString() {
        String resolutionStr;
        switch (this) {
            case HD:
                resolutionStr = "HD";
                break;
            case SD:
                resolutionStr = "SD";
                break;
            // Java names cannot start with a digit, so 4K and 8K carry a Q prefix that is dropped
            // here.
            case Q4K:
                resolutionStr = "4K";
                break;
            case Q8K:
                resolutionStr = "8K";
                break;
            default:
            case UNKNOWN:
                resolutionStr = "Unknown";
                break;
        }
        return resolutionStr;
    }
}
