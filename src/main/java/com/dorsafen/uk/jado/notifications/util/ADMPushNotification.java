/*
 * Implements IPushNotification over the ADM client. register either starts ADM registration, whose
 * result later arrives in a handler's onRegistered, or forwards the id ADM already holds straight
 * away through PushNotificationRegister.
 */
package com.dorsafen.uk.jado.notifications.util;

import android.content.Context;
import android.util.Log;

import com.amazon.device.messaging.ADM;

public class ADMPushNotification implements IPushNotification {
    private String TAG = "ADMPushNotificationRegister";

    private ADM adm;
    /**
     * Set only in register, so registerInServer must not run before register has been called.
     */
    private PushNotificationRegister pushNotificationRegister;

    @Override
    public void register(Context context) {
        adm = new ADM(context);
        pushNotificationRegister = new PushNotificationRegister();
        // A null id means the device has not registered yet, and the id will arrive
        // asynchronously.
        if (adm.getRegistrationId() == null) {
            Log.i(TAG, "registration id null call to startRegister() ");
            adm.startRegister();
        } else {
            registerInServer();
        }
    }

    @Override
    public void unRegister(Context context) {
        // Without a prior register call, unregistration is started only if ADM reports an existing
        // id.
        if (adm == null) {
            adm = new ADM(context);
            if (adm.getRegistrationId() != null) {
                adm.startUnregister();
            }
        } else {
            adm.startUnregister();
        }
    }

    public void registerInServer() {
        pushNotificationRegister.registerInServer(adm.getRegistrationId());
    }
}
