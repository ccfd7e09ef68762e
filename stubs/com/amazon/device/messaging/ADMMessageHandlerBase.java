// Stand-in for Amazon Device Messaging's ADMMessageHandlerBase (not served): the app's v1 handler,
// an intent service; a REGISTRATION intent gives onRegistered, onUnregistered or
// onRegistrationError, a RECEIVE intent gives onMessage.
package com.amazon.device.messaging;

import android.app.IntentService;
import android.content.Intent;

public abstract class ADMMessageHandlerBase extends IntentService {
  protected ADMMessageHandlerBase(String className) {
    super(className);
  }

  protected abstract void onMessage(Intent intent);

  protected abstract void onRegistrationError(String error);

  protected abstract void onRegistered(String registrationId);

  protected abstract void onUnregistered(String registrationId);

  @Override
  protected final void onHandleIntent(Intent intent) {
    if (ADM.ACTION_RECEIVE.equals(intent.getAction())) {
      onMessage(intent);
    } else if (intent.hasExtra(ADM.EXTRA_ERROR)) {
      onRegistrationError(intent.getStringExtra(ADM.EXTRA_ERROR));
    } else if (intent.hasExtra(ADM.EXTRA_UNREGISTERED)) {
      onUnregistered(intent.getStringExtra(ADM.EXTRA_UNREGISTERED));
    } else if (intent.hasExtra(ADM.EXTRA_REGISTRATION_ID)) {
      onRegistered(intent.getStringExtra(ADM.EXTRA_REGISTRATION_ID));
    }
  }
}
