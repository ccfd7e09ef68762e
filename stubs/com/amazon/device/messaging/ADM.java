// Stand-in for Amazon Device Messaging's ADM client (not served): registration keeps a registration
// id for the app and hands it, as the messaging service would, to the app's ADMMessageReceiver by a
// REGISTRATION intent; unregistration drops it and says so the same way.
package com.amazon.device.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class ADM {
  static final String ACTION_REGISTRATION = "com.amazon.device.messaging.intent.REGISTRATION";
  static final String ACTION_RECEIVE = "com.amazon.device.messaging.intent.RECEIVE";
  static final String EXTRA_REGISTRATION_ID = "registration_id";
  static final String EXTRA_UNREGISTERED = "unregistered";
  static final String EXTRA_ERROR = "error";
  private static final String PREFS = "com.amazon.device.messaging";
  private final Context context;

  public ADM(Context context) {
    this.context = context.getApplicationContext();
  }

  private SharedPreferences prefs() {
    return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  /** The id of this app's registration, or null when it is not registered. */
  public String getRegistrationId() {
    return prefs().getString(EXTRA_REGISTRATION_ID, null);
  }

  public void startRegister() {
    String id = getRegistrationId();
    if (id == null) {
      // This stub makes the id locally from a random UUID, while ADM gets it from Amazon's
      // service.
      id = "amzn1.adm-registration.v3." + UUID.randomUUID();
      prefs().edit().putString(EXTRA_REGISTRATION_ID, id).apply();
    }
    send(new Intent(ACTION_REGISTRATION).putExtra(EXTRA_REGISTRATION_ID, id));
  }

  public void startUnregister() {
    String id = getRegistrationId();
    prefs().edit().remove(EXTRA_REGISTRATION_ID).apply();
    send(new Intent(ACTION_REGISTRATION).putExtra(EXTRA_UNREGISTERED, id));
  }

  private void send(Intent intent) {
    context.sendBroadcast(intent.setPackage(context.getPackageName()));
  }
}
