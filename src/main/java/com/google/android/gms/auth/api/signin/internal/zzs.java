/*
 * Receives calls for the interface token passed to the superclass, reads each call's parcelable
 * arguments from the data parcel and dispatches them to abstract handlers.
 */
package com.google.android.gms.auth.api.signin.internal;

import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.internal.auth_api.zzc;
import com.google.android.gms.internal.auth_api.zzf;

public abstract class zzs extends zzc implements zzt {
  public zzs() {
    super("com.google.android.gms.auth.api.signin.internal.ISignInCallbacks");
  }

  protected final boolean zzc(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
    Status status;
    // Each known code reads its arguments in order; code 101 reads an account and then a status.
    switch (code) {
      case 101:
        GoogleSignInAccount account = zzf.zzc(data, GoogleSignInAccount.CREATOR);
        status = zzf.zzc(data, Status.CREATOR);
        zzc(account, status);
        break;
      case 102:
        status = zzf.zzc(data, Status.CREATOR);
        zze(status);
        break;
      case 103:
        status = zzf.zzc(data, Status.CREATOR);
        zzf(status);
        break;
      default:
        // An unknown code returns false and leaves the reply untouched.
        return false;
    }

    // Known codes end by writing the no-exception marker to the reply, then return true.
    reply.writeNoException();
    return true;
  }
}
