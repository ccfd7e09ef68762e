package com.dorsafen.insight.agent.api;

public enum ContentType {
    /**
     * VoD Content.
     */
    VOD,
    /**
     * Live Content.
     */
    LIVE,
    /**
     * Start Over Content.
     */
    SO,
    /**
     * Catch Up Content.
     */
    CU,
    /**
     * Digital Video Recording Content.
     */
    DVR,
    /**
     * Personal Video Recording Content.
     */
    PVR,
    /**
     * Cloud Digital Video Recording Content.
     */
    CDVR;

    /**
     * Exact, case-sensitive match against the constant names; null returns false.
     */
    public static boolean isMember(String name) {
        boolean ret = false;

        for (ContentType contentTypeEnum : ContentType.values())
            ret = ret || contentTypeEnum.name().equals(name);

        return ret;
    }
}
