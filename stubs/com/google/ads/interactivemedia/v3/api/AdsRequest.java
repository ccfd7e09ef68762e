// Stand-in for the IMA SDK's AdsRequest: the ad tag URL to fetch, and the content's progress.
package com.google.ads.interactivemedia.v3.api;

import com.google.ads.interactivemedia.v3.api.player.ContentProgressProvider;

public final class AdsRequest {
  String adTagUrl;
  ContentProgressProvider contentProgressProvider;

  AdsRequest() {}

  public void setAdTagUrl(String adTagUrl) {
    this.adTagUrl = adTagUrl;
  }

  public void setContentProgressProvider(ContentProgressProvider provider) {
    this.contentProgressProvider = provider;
  }
}
