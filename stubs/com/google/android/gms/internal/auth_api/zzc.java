// Stand-in for a Google Play services internal (no served artifact has it under this name): the
// binder base class of zzs, with only what zzs calls.
package com.google.android.gms.internal.auth_api;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class zzc extends Binder implements IInterface {
  protected zzc(String descriptor) {
    attachInterface(this, descriptor);
  }

  @Override
  public IBinder asBinder() {
    return this;
  }

  /** Handles one transaction; returns false for codes the subclass does not know. */
  protected boolean zzc(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
    return false;
  }

  @Override
  protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
    return zzc(code, data, reply, flags) || super.onTransact(code, data, reply, flags);
  }
}
