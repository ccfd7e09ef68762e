// Stand-in for the IMA SDK's ImaSdkFactory (the served SDK runs its ad flow in a WebView, which runs
// no script under Robolectric): makes the display container, the SDK's own ad player, the settings,
// the loader and the requests.
package com.google.ads.interactivemedia.v3.api;

import android.content.Context;
import android.view.ViewGroup;

import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;

public final class ImaSdkFactory {
  private static final ImaSdkFactory instance = new ImaSdkFactory();

  private ImaSdkFactory() {}

  public static ImaSdkFactory getInstance() {
    return instance;
  }

  public static AdDisplayContainer createAdDisplayContainer(ViewGroup container, VideoAdPlayer player) {
    return new AdDisplayContainer(container, player);
  }

  public static VideoAdPlayer createSdkOwnedPlayer(Context context, ViewGroup container) {
    return new AdDisplayContainer.SdkOwnedPlayer(context);
  }

  public ImaSdkSettings createImaSdkSettings() {
    return new ImaSdkSettings();
  }

  public AdsLoader createAdsLoader(Context context, ImaSdkSettings settings, AdDisplayContainer container) {
    // Context and settings are ignored here; IMA's loader applies its settings.
    return new AdsLoader(container);
  }

  public AdsRequest createAdsRequest() {
    return new AdsRequest();
  }
}
