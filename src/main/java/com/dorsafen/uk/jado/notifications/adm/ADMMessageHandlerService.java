/*
 * Handles ADM messages on the intent-service path that ADMMessageReceiverService passes to its
 * superclass. Routing matches ADMMessageHandlerJobBaseService: EAS-style extras become a JSON data
 * message, and anything else becomes a title and body push. Because these callbacks receive no
 * Context, the application context is used instead.
 */
package com.dorsafen.uk.jado.notifications.adm;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.dorsafen.uk.jado.notifications.util.PushNotificationRegister;
import com.dorsafen.uk.jado.notifications.view.NotificationHandler;
import com.dorsafen.uk.jado.util.CollectionUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class ADMMessageHandlerService extends ADMMessageHandlerBase {

    private NotificationHandler notificationHandler;

    public ADMMessageHandlerService() {
        super("ADMMessageHandler");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Fetched in onCreate, which runs before any onMessage call, so the handler is set when
        // messages arrive.
        notificationHandler = NotificationHandler.getInstance();
    }

    @Override
    protected void onMessage(Intent intent) {
        Log.i("ADMMessageHandler", "onRegistered onMessage: intent " + intent);
        final Bundle extras = intent.getExtras();
        //checks if the key values has easChannel and easEventType parameters then convert the values as JSON object
        //and send the object to the handleDataMessage to perform further actions else
        //send the title and body as simple push notification to the handlePushNotification
        if (!CollectionUtil.isEmpty(extras.getString("easChannel")) && !CollectionUtil.isEmpty(extras.getString("easEventType"))) {
            JSONObject jsonObject = new JSONObject();
            for (String key : extras.keySet()) {
                try {
                    if (key.equals("easStartTime") || key.equals("easEndTime") || key.equals("easDuration")) {
                        // Bundle.getInt yields 0 when the value under one of these keys is not an
                        // int, so a string "120" for easEndTime becomes 0.
                        jsonObject.put(key, extras.getInt(key));
                    } else {
                        // A non-String value makes getString return null, and putting null removes
                        // the key, so that extra is missing from the JSON.
                        jsonObject.put(key, extras.getString(key));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            Log.i("ADMMessageHandler", "ION-APP EAS message json : " + jsonObject.toString());
            // The application context is used because this callback receives no Context argument.
            notificationHandler.handleDataMessage(getApplicationContext(), jsonObject.toString());
        } else {
            Log.i("ADMMessageHandler", "notification " + extras.getString("notification") + " body " + extras.getString("body") + " title " + extras.getString("title") + " default " + extras.getString("default"));
            String title = extras.getString("title");
            String body = extras.getString("body");
            // title or body may be null here, and it is passed on unchanged.
            notificationHandler.handlePushNotification(getApplicationContext(), title, body);
        }
    }

    @Override
    protected void onRegistrationError(String error) {
        // Registration errors are only logged; no retry is started.
        Log.i("ADMMessageHandler", "onRegistrationError: error " + error);
    }

    @Override
    protected void onRegistered(String registrationId) {
        Log.i("ADMMessageHandler", "onRegistered: message " + registrationId);
        // The registration id is forwarded to JS as the token.
        new PushNotificationRegister().registerInServer(registrationId);
    }

    @Override
    protected void onUnregistered(String registrationId) {
        // Unregistration is only logged; nothing is sent to JavaScript.
        Log.i("ADMMessageHandler", "onUnregistered: message " + registrationId);
    }
}
