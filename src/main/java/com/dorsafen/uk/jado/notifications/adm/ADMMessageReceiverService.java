/*
 * Receives ADM broadcasts and names the services that process them. The intent-service handler is
 * always passed, and the job-service handler is registered only when the ADM v2 class can be
 * loaded. Class availability is probed once, when this class is initialized.
 */
package com.dorsafen.uk.jado.notifications.adm;

import android.util.Log;

import com.amazon.device.messaging.ADMMessageReceiver;

public class ADMMessageReceiverService extends ADMMessageReceiver {

    /**
     * True only if the ADM class can be loaded at runtime.
     */
    public static final boolean IS_ADM_AVAILABLE = isClassAvailable("com.amazon.device.messaging.ADM");

    // This enforces that if ADMMessageHandlerJobBase is available then ADM v2 SDK must be used
    public static final boolean IS_ADM_V2 = IS_ADM_AVAILABLE ? isClassAvailable("com.amazon.device.messaging.ADMMessageHandlerJobBase") : false;

    static {
        Log.d("ADMMessageReceiverServ", "initializer: V2: " + IS_ADM_V2 + " : V1: " + IS_ADM_AVAILABLE);
    }

    public ADMMessageReceiverService() {
        // Using JobService implementation if SDK 2.0 available
        super(ADMMessageHandlerService.class);
        // Decided once, at class initialization, by the static probe above.
        if (IS_ADM_V2) {
            registerJobServiceClass(ADMMessageHandlerJobBaseService.class, 1324124);
        }
    }

    private static boolean isClassAvailable(String className) {
        try {
            // A ClassNotFoundException means the class is unavailable; other errors are not caught
            // and propagate.
            Class.forName(className);
        } catch (ClassNotFoundException e) {
            return false;
        }
        return true;
    }
}
