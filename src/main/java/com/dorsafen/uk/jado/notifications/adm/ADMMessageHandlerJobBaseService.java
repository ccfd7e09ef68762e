/*
 * Handles ADM messages and registration callbacks on the job-based ADM path. A message whose
 * extras carry non-empty easChannel and easEventType is flattened into a JSON string and passed to
 * the shared NotificationHandler as a data message. Any other message is treated as a plain title
 * and body notification. A new registration id is handed to PushNotificationRegister, which
 * forwards it to JavaScript.
 */
package com.dorsafen.uk.jado.notifications.adm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.amazon.device.messaging.ADMMessageHandlerJobBase;
import com.dorsafen.uk.jado.notifications.util.PushNotificationRegister;
import com.dorsafen.uk.jado.notifications.view.NotificationHandler;
import com.dorsafen.uk.jado.util.CollectionUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class ADMMessageHandlerJobBaseService extends ADMMessageHandlerJobBase {

    private NotificationHandler notificationHandler;

    public ADMMessageHandlerJobBaseService() {
        Log.d("MessageHandlerJobBase", "ADMMessageHandlerJobBaseService: Constructor ");
        // This is the process-wide singleton, so the foreground flag set by its lifecycle
        // callbacks is the one consulted here.
        notificationHandler = NotificationHandler.getInstance();
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        Log.i("MessageHandlerJobBase", "onMessage: intent " + intent);
        final Bundle extras = intent.getExtras();

        //checks if the key values has easChannel and easEventType parameters then convert the values as JSON object
        //and send the object to the handleDataMessage to perform further actions else
        //send the title and body as simple push notification to the handlePushNotification
        if(!CollectionUtil.isEmpty(extras.getString("easChannel")) && !CollectionUtil.isEmpty(extras.getString("easEventType"))) {
            JSONObject jsonObject = new JSONObject();
            for (String key : extras.keySet()) {
                try {
                    if (key.equals("easStartTime") || key.equals("easEndTime") || key.equals("easDuration")) {
                        // These three keys are read as ints, and Bundle.getInt returns 0 for a
                        // value stored as another type. For example, easDuration sent as the
                        // string "30" ends up as 0 in the JSON.
                        jsonObject.put(key, extras.getInt(key));
                    } else {
                        // getString returns null for a non-String value, and JSONObject.put with a
                        // null value removes the key, so such extras are left out of the JSON.
                        jsonObject.put(key, extras.getString(key));
                    }
                } catch (JSONException e) {
                    // A failing key is only skipped; the loop continues with the remaining extras
                    // and the message is still sent.
                    e.printStackTrace();
                }
            }
            Log.i("MessageHandlerJobBase", "ION-APP EAS message json : " + jsonObject.toString());
            // The whole message travels as one string, for example
            // {"easChannel":"c","easEventType":"e","easDuration":30}.
            notificationHandler.handleDataMessage(context, jsonObject.toString());
        } else {
            Log.i("MessageHandlerJobBase", "ELSE notification: " + extras.getString("notification") + " body: " + extras.getString("body") + " title: " + extras.getString("title") + " default: " + extras.getString("default"));
            // Either value may be null if the push omits it.
            String title = extras.getString("title");
            String body = extras.getString("body");
            notificationHandler.handlePushNotification(context, title, body);
        }
    }

    @Override
    protected void onRegistrationError(Context context, String error) {
        Log.d("MessageHandlerJobBase", "onRegistrationError: " + error);
    }

    @Override
    protected void onRegistered(Context context, String registrationId) {
        Log.d("MessageHandlerJobBase", "onRegistered: " + registrationId);
        // Called for each id ADM issues. If the React module has not been constructed yet, the id
        // is not delivered here.
        new PushNotificationRegister().registerInServer(registrationId);
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
        // Unregistration is only logged; nothing is sent to JavaScript.
        Log.d("MessageHandlerJobBase", "onUnregistered: " + registrationId);

    }
}
