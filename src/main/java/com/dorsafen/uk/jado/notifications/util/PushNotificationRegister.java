package com.dorsafen.uk.jado.notifications.util;

import android.util.Log;

import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.dorsafen.uk.jado.notifications.ADMNotificationEmitter;

/**
 * Sends an ADM token to JS as the "odmRegistration" event, under the key "admToken".
 */
public class PushNotificationRegister {

    private String TAG = "ADMPushNotificationRegister";

    public void registerInServer(String admToken) {
        Log.d(TAG, "calling registerInServer: ");
        WritableMap params = new WritableNativeMap();
        params.putString("admToken", admToken);
        // getInstance returns null until the React module has been constructed; the id that ADM
        // keeps is then sent when JavaScript registers (ADMPushNotification.register).
        if (ADMNotificationEmitter.getInstance() != null)
            ADMNotificationEmitter.getInstance().sendTokenToODM(params);
    }
}
