// Stand-in for React Native's I18nUtil: the right-to-left settings, kept in shared preferences.
package com.facebook.react.modules.i18nmanager;

import android.content.Context;

public class I18nUtil {
  private static final String PREFS = "com.facebook.react.modules.i18nmanager.I18nUtil";
  private static final String KEY_ALLOW_RTL = "RCTI18nUtil_allowRTL";
  private static I18nUtil instance;

  public static synchronized I18nUtil getInstance() {
    if (instance == null) {
      instance = new I18nUtil();
    }
    return instance;
  }

  public void allowRTL(Context context, boolean allowRTL) {
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
        .putBoolean(KEY_ALLOW_RTL, allowRTL).apply();
  }
}
