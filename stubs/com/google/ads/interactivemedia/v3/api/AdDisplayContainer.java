// Stand-in for the IMA SDK's AdDisplayContainer: the view group handed to the SDK is the SDK's
// while an ad runs; it then holds the ad's player only. The ad's media is not rendered: the
// player is a black view.
package com.google.ads.interactivemedia.v3.api;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;

public final class AdDisplayContainer {
  private final ViewGroup container;
  private final View player;

  AdDisplayContainer(ViewGroup container, VideoAdPlayer player) {
    this.container = container;
    this.player = (View) player;
  }

  void show() {
    container.removeAllViews();
    container.addView(player, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT));
  }

  void hide() {
    container.removeView(player);
  }

  static final class SdkOwnedPlayer extends View implements VideoAdPlayer {
    SdkOwnedPlayer(Context context) {
      super(context);
      setBackgroundColor(Color.BLACK);
    }
  }
}
