/*
 * Ranks DRM security levels and maps the "L1" to "L3" strings of the MediaDrm securityLevel
 * property onto them.
 */
package dorsafen.otv.sdk.drm;

/**
 * OTV DRM Security Level
 * <p>
 * Security level for OTV DRM
 */

public enum OTVDrmSecurityLevel {
    OTVDRMSL_UNKNOWN(0),
    OTVDRMSL_SW(1),
    OTVDRMSL_HW_CRYPT(2),
    OTVDRMSL_HW_DECODE(3);

    private final int mValue;

    private OTVDrmSecurityLevel(int value) {
        mValue = value;
    }

    /**
     * "L1" gives OTVDRMSL_HW_DECODE and "L3" gives OTVDRMSL_SW. Matching is exact and
     * case-sensitive, so "l1" or "" gives OTVDRMSL_UNKNOWN.
     */
    public static OTVDrmSecurityLevel fromValue(String value) {
        OTVDrmSecurityLevel val = OTVDRMSL_UNKNOWN;
        switch (value) {
            case "L1":
                val = OTVDRMSL_HW_DECODE;
                break;
            case "L2":
                val = OTVDRMSL_HW_CRYPT;
                break;
            case "L3":
                val = OTVDRMSL_SW;
                break;
        }

        return val;
    }
}
