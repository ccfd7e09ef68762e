// Stand-in for the IMA SDK's ImaSdkSettings: the SDK's settings, of which the app changes none.
package com.google.ads.interactivemedia.v3.api;

public final class ImaSdkSettings {
  ImaSdkSettings() {}
}
