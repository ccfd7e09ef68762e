// Stand-in for the Google Cast framework's OptionsProvider (the served framework needs Google Play
// services' module on the device): the app class named in the manifest that gives the CastOptions.
package com.google.android.gms.cast.framework;

import android.content.Context;

import java.util.List;

public interface OptionsProvider {
  CastOptions getCastOptions(Context context);

  List<SessionProvider> getAdditionalSessionProviders(Context context);
}
