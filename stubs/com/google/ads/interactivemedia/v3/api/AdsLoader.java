// Stand-in for the IMA SDK's AdsLoader: requestAds fetches the ad tag (a VAST document) over HTTP
// off the main thread; on the main thread, an ad tag that cannot be fetched or holds no linear ad
// with a <Duration> gives an AdErrorEvent to the error listeners, and otherwise the loaded
// listeners get an AdsManager for that ad.
package com.google.ads.interactivemedia.v3.api;

import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class AdsLoader {
  private final AdDisplayContainer container;
  private final Handler main = new Handler(Looper.getMainLooper());
  private final List<AdsLoadedListener> loadedListeners = new ArrayList<>();
  private final List<AdErrorEvent.AdErrorListener> errorListeners = new ArrayList<>();
  private final List<AdsManager> managers = new ArrayList<>();

  AdsLoader(AdDisplayContainer container) {
    this.container = container;
  }

  public interface AdsLoadedListener {
    void onAdsManagerLoaded(AdsManagerLoadedEvent event);
  }

  public void addAdsLoadedListener(AdsLoadedListener listener) {
    loadedListeners.add(listener);
  }

  public void removeAdsLoadedListener(AdsLoadedListener listener) {
    loadedListeners.remove(listener);
  }

  public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
    errorListeners.add(listener);
  }

  public void removeAdErrorListener(AdErrorEvent.AdErrorListener listener) {
    errorListeners.remove(listener);
  }

  public void requestAds(AdsRequest request) {
    String adTagUrl = request.adTagUrl;
    new Thread(() -> {
      try {
        long durationMs = adDuration(adTagUrl);
        main.post(() -> {
          AdsManager manager = new AdsManager(container, durationMs);
          managers.add(manager);
          for (AdsLoadedListener listener : new ArrayList<>(loadedListeners)) {
            listener.onAdsManagerLoaded(new AdsManagerLoadedEvent(manager));
          }
        });
      } catch (AdError error) {
        main.post(() -> {
          for (AdErrorEvent.AdErrorListener listener : new ArrayList<>(errorListeners)) {
            listener.onAdError(new AdErrorEvent(error));
          }
        });
      }
    }, "AdsLoader").start();
  }

  /** The ad tag's one linear ad plays before the content: none is left for its end. */
  public void contentComplete() {}

  /** The listeners are dropped and any ad loaded here stops. */
  public void release() {
    loadedListeners.clear();
    errorListeners.clear();
    for (AdsManager manager : managers) {
      manager.destroy();
    }
    managers.clear();
  }

  /** The <Duration> (HH:MM:SS[.mmm]) of the first linear ad of the ad tag's VAST document, in ms. */
  private static long adDuration(String adTagUrl) throws AdError {
    Document vast;
    try {
      HttpURLConnection connection = (HttpURLConnection) new URL(adTagUrl).openConnection();
      connection.setConnectTimeout(5000);
      connection.setReadTimeout(5000);
      int status = connection.getResponseCode();
      if (status / 100 != 2) {
        throw new AdError(301, "The ad tag was answered with " + status + ": " + adTagUrl);
      }
      try (InputStream body = connection.getInputStream()) {
        vast = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(body);
      } catch (Exception e) {
        throw new AdError(100, "The ad tag's answer is not XML: " + e.getMessage());
      }
    } catch (AdError e) {
      throw e;
    } catch (Exception e) {
      throw new AdError(301, "The ad tag could not be fetched: " + e);
    }
    // A Wrapper's VASTAdTagURI is not followed here, unlike IMA, which loads the wrapped ad tag.
    NodeList linear = vast.getElementsByTagName("Linear");
    NodeList duration = linear.getLength() == 0 ? linear
        : ((Element) linear.item(0)).getElementsByTagName("Duration");
    try {
      String[] hms = duration.item(0).getTextContent().trim().split(":");
      return Math.round((Long.parseLong(hms[0]) * 3600 + Long.parseLong(hms[1]) * 60
          + Double.parseDouble(hms[2])) * 1000);
    } catch (RuntimeException e) {
      throw new AdError(303, "The ad tag holds no linear ad with a duration");
    }
  }
}
