// Stand-in for the Google Cast framework's CastContext (the served framework needs Google Play
// services' module on the device): the shared instance creates the options provider the manifest
// names in OPTIONS_PROVIDER_CLASS_NAME meta-data and keeps its CastOptions.
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class CastContext {
  public static final String OPTIONS_PROVIDER_CLASS_NAME_KEY =
      "com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME";
  private static CastContext instance;
  private final CastOptions castOptions;

  private CastContext(CastOptions castOptions) {
    this.castOptions = castOptions;
  }

  /**
   * No main-thread check here; the Cast framework's getSharedInstance throws IllegalStateException
   * off the main thread.
   */
  public static synchronized CastContext getSharedInstance(Context context) {
    if (instance == null) {
      Context app = context.getApplicationContext();
      try {
        ApplicationInfo info = app.getPackageManager()
            .getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA);
        Bundle metaData = info.metaData;
        String name = metaData == null ? null : metaData.getString(OPTIONS_PROVIDER_CLASS_NAME_KEY);
        if (name == null) {
          throw new IllegalStateException("The manifest has no " + OPTIONS_PROVIDER_CLASS_NAME_KEY + " meta-data");
        }
        OptionsProvider provider = (OptionsProvider) Class.forName(name).getDeclaredConstructor().newInstance();
        instance = new CastContext(provider.getCastOptions(app));
      } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
        throw new IllegalStateException("Failed to create the Cast options provider", e);
      }
    }
    return instance;
  }

  public CastOptions getCastOptions() {
    return castOptions;
  }
}
