/*
 * Callback contract an ad wrapper uses to report events, pause or resume content and ads, and read
 * content duration and position.
 */
package com.dorsafen.uk.jado.ExoPlayer;

import java.util.Map;

public interface IMAWrapperDelegate {
    void logEvent(Map<String, String> eventMap);
    void pauseContent();
    void pauseAd();
    void resumeContent(IMAWrapperResumeType resumeType);
    void adBuffering();
    void advertStarted();
    void adLoaded();
    long getContentDuration();
    long getContentPosition();
    /**
     * Tells the host why content is resuming.
     */
    public enum IMAWrapperResumeType {
        INITIAL,
        ON_AD_ERROR,
        ON_AD_COMPLETION;
    }
}
