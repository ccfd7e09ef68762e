// Stand-in for react-native-google-cast's GoogleCastOptionsProvider (its npm package needs the real
// React Native): the base of the app's Cast options provider, with no extra session providers.
package com.reactnative.googlecast;

import android.content.Context;

import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;

import java.util.List;

public abstract class GoogleCastOptionsProvider implements OptionsProvider {
  @Override
  public List<SessionProvider> getAdditionalSessionProviders(Context context) {
    return null;
  }
}
