/*
 * Reports the active network's transport as one of the labels WiFi, Ethernet, Mobile or Unknown,
 * or null when no answer is available. The public entry point gets the ConnectivityManager and
 * picks a path by SDK level. API 23 and above read the NetworkCapabilities of the active network,
 * and older devices read the legacy NetworkInfo type.
 */
package com.dorsafen.insight.agent.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

public class NetworkUtils {

  public static String getConnectionType(Context context) {
    ConnectivityManager connectivityManager;
    // Null is returned both for a missing context and for a missing connectivity service, so
    // callers cannot tell these cases apart from having no network.
    if (context == null || (connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)) == null) {
      return null;
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return getConnectionTypeForRecentApi(connectivityManager);
    } else {
      return getConnectionTypeForOlderApi(connectivityManager);
    }
  }

  private static String getConnectionTypeForRecentApi(ConnectivityManager connectivityManager) {
    NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
    if (capabilities != null) {
      // Transports are tested in the order WiFi, Ethernet, cellular, so a network carrying several
      // of them reports the first match. Any other transport yields Unknown.
      if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
        return "WiFi";
      } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
        return "Ethernet";
      } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
        return "Mobile";
      } else {
        return "Unknown";
      }
    } else {
      return null;
    }
  }

  private static String getConnectionTypeForOlderApi(ConnectivityManager connectivityManager) {
    NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();

    if (activeNetwork != null) {
      if(activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
        return "WiFi";
      } else if(activeNetwork.getType() == ConnectivityManager.TYPE_ETHERNET){
        return "Ethernet";
      } else if(activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
        return "Mobile";
      } else {
        return "Unknown";
      }
    } else {
      return null;
    }
  }

}
