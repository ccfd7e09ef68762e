/*
 * Chooses the client name that NotificationFactory understands. It returns "adm" when push is
 * enabled and the ADM class can be loaded, and an empty string in every other case.
 */
package com.dorsafen.uk.jado.notifications.util;

import android.content.Context;

public class AdmPushNotificationInitializer {

    public static String getNotificationClient(Context context, boolean isPushNotificationEnabled) {
        String defaultClient = "";
        if (!isPushNotificationEnabled) {
            return defaultClient;
        }

        if (isADMAvailable()) {
            return "adm";
        } else {
            return defaultClient;
        }

    }


    public static boolean isADMAvailable() {
        boolean IS_ADM_AVAILABLE;
        IS_ADM_AVAILABLE = isClassAvailable("com.amazon.device.messaging.ADM");

        // This enforces that if ADMMessageHandlerJobBase is available then ADM v2 SDK must be used
        final boolean IS_ADM_V2 = IS_ADM_AVAILABLE ? isClassAvailable("com.amazon.device.messaging.ADMMessageHandlerJobBase") : false;
        // IS_ADM_V2 can be true only when IS_ADM_AVAILABLE is, so the result always equals
        // IS_ADM_AVAILABLE.
        return (IS_ADM_AVAILABLE || IS_ADM_V2);
    }


    private static boolean isClassAvailable(String className) {
        try {
            Class.forName(className);
        } catch (ClassNotFoundException e) {
            return false;
        }
        return true;
    }

}
