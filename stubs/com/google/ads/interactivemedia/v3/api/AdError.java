// Stand-in for the IMA SDK's AdError: why an ad request failed, with a VAST error code (100 the
// answer is no XML, 301 the ad tag could not be fetched, 303 the answer holds no linear ad with a
// duration).
package com.google.ads.interactivemedia.v3.api;

public final class AdError extends Exception {
  private final int errorCodeNumber;

  AdError(int errorCodeNumber, String message) {
    super(message);
    this.errorCodeNumber = errorCodeNumber;
  }

  public int getErrorCodeNumber() {
    return errorCodeNumber;
  }

  @Override
  public String toString() {
    return "AdError " + errorCodeNumber + ": " + getMessage();
  }
}
