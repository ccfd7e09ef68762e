/*
 * Maps a client name to an IPushNotification. Only "adm", in any letter case, yields one; any
 * other name returns null.
 */
package com.dorsafen.uk.jado.notifications.util;

import android.util.Log;

public class NotificationFactory {

    public IPushNotification getPushNotificationClient(String notificationClient) {
        if (notificationClient.equalsIgnoreCase("adm")) {
            return new ADMPushNotification();
        } else {
            Log.d("NotificationFactory", "getPushNotificationClient: adm not available");
            return null;
        }
    }

}
