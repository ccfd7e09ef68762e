// Stand-in for the IMA SDK's AdsManager: plays the loaded linear ad in the display container.
// init() gives LOADED; start() gives CONTENT_PAUSE_REQUESTED then STARTED, and once the ad's
// duration has passed on the main looper (time while paused does not count) CONTENT_RESUME_REQUESTED
// then ALL_ADS_COMPLETED; pause() and resume() give PAUSED and RESUMED; destroy() stops the ad.
package com.google.ads.interactivemedia.v3.api;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

public final class AdsManager {
  private final AdDisplayContainer container;
  private final Handler main = new Handler(Looper.getMainLooper());
  private final List<AdEvent.AdEventListener> eventListeners = new ArrayList<>();
  private final Runnable end = this::end;
  private long leftMs;
  private long resumedAt = -1;
  private boolean paused;
  private boolean destroyed;

  AdsManager(AdDisplayContainer container, long durationMs) {
    this.container = container;
    this.leftMs = durationMs;
  }

  /** No error can come once the ad is loaded: its media is not played. */
  public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {}

  public void addAdEventListener(AdEvent.AdEventListener listener) {
    eventListeners.add(listener);
  }

  public void init() {
    send(AdEvent.AdEventType.LOADED);
  }

  public void start() {
    container.show();
    send(AdEvent.AdEventType.CONTENT_PAUSE_REQUESTED);
    send(AdEvent.AdEventType.STARTED);
    run();
  }

  public void pause() {
    if (resumedAt >= 0) {
      main.removeCallbacks(end);
      leftMs -= SystemClock.uptimeMillis() - resumedAt;
      resumedAt = -1;
      paused = true;
      send(AdEvent.AdEventType.PAUSED);
    }
  }

  public void resume() {
    if (paused) {
      paused = false;
      send(AdEvent.AdEventType.RESUMED);
      run();
    }
  }

  public void destroy() {
    destroyed = true;
    main.removeCallbacks(end);
    resumedAt = -1;
    container.hide();
  }

  private void run() {
    if (!destroyed) {
      resumedAt = SystemClock.uptimeMillis();
      main.postDelayed(end, leftMs);
    }
  }

  /**
   * No quartile or COMPLETED events come first, unlike IMA, which reports each ad's progress.
   */
  private void end() {
    resumedAt = -1;
    container.hide();
    send(AdEvent.AdEventType.CONTENT_RESUME_REQUESTED);
    send(AdEvent.AdEventType.ALL_ADS_COMPLETED);
  }

  /** A destroyed ad says nothing more. */
  private void send(AdEvent.AdEventType type) {
    for (AdEvent.AdEventListener listener : new ArrayList<>(eventListeners)) {
      if (!destroyed) {
        listener.onAdEvent(new AdEvent(type));
      }
    }
  }
}
