/*
 * Contract for a push provider that registers and unregisters the device.
 */
package com.dorsafen.uk.jado.notifications.util;

import android.content.Context;

public interface IPushNotification {

    void register(Context context);

    void unRegister(Context context);

}
