// Stand-in for Amazon Device Messaging's ADMMessageReceiver (not served): the app's receiver of the
// service's REGISTRATION and RECEIVE intents. It hands each to the app's job handler when one is
// registered (ADM v2), else to the handler service (v1).
package com.amazon.device.messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ADMMessageReceiver extends BroadcastReceiver {
  private final Class<?> handlerServiceClass;
  private Class<? extends ADMMessageHandlerJobBase> jobServiceClass;

  public ADMMessageReceiver(Class<?> handlerServiceClass) {
    this.handlerServiceClass = handlerServiceClass;
  }

  @SuppressWarnings("unchecked")
  public void registerJobServiceClass(Class<?> jobServiceClass, int jobId) {
    this.jobServiceClass = (Class<? extends ADMMessageHandlerJobBase>) jobServiceClass;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    if (jobServiceClass != null) {
      try {
        jobServiceClass.getDeclaredConstructor().newInstance().handle(context, intent);
      } catch (ReflectiveOperationException e) {
        throw new IllegalStateException(e);
      }
    } else {
      context.startService(new Intent(intent).setClass(context, handlerServiceClass));
    }
  }
}
