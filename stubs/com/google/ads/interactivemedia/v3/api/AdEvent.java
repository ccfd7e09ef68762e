// Stand-in for the IMA SDK's AdEvent, its types and its listener: what a running ad reports.
// AD_BUFFERING and LOG are never given (the ad's media is not played).
package com.google.ads.interactivemedia.v3.api;

import java.util.Map;

public final class AdEvent {
  private final AdEventType type;

  AdEvent(AdEventType type) {
    this.type = type;
  }

  public AdEventType getType() {
    return type;
  }

  /** Only LOG events carry ad data. */
  public Map<String, String> getAdData() {
    return null;
  }

  /**
   * IMA also has COMPLETED, CLICKED and others.
   */
  public enum AdEventType {
    LOADED, CONTENT_PAUSE_REQUESTED, STARTED, PAUSED, RESUMED, AD_BUFFERING, CONTENT_RESUME_REQUESTED,
    ALL_ADS_COMPLETED, LOG
  }

  public interface AdEventListener {
    void onAdEvent(AdEvent event);
  }
}
