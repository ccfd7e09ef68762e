// Stand-in for the IMA SDK's ContentProgressProvider: where the content is, for ads placed within
// it. The stand-in's ad plays before the content, so it never asks.
package com.google.ads.interactivemedia.v3.api.player;

public interface ContentProgressProvider {
  VideoProgressUpdate getContentProgress();
}
