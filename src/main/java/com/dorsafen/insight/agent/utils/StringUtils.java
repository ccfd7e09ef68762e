/*
 * Caps a string at 512 characters and logs a warning when it cuts; a null argument throws
 * NullPointerException.
 */
package com.dorsafen.insight.agent.utils;

import android.util.Log;

public class StringUtils {

  private static final String TAG = "InsightAgent_SU";

  public static String limitStringLengthIfTooLong(String str) {
    final int SUBSTRING_LENGTH = 512;

    if(str.length() > SUBSTRING_LENGTH) {
      Log.w(TAG, "The error message was too long and has been truncated.");
      return str.substring(0, SUBSTRING_LENGTH);
    }
    return str;
  }

}
