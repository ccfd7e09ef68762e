// Stand-in for a Google Play services internal (no served artifact has it under this name): the
// sign-in callback interface that zzs implements.
package com.google.android.gms.auth.api.signin.internal;

import android.os.IInterface;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

public interface zzt extends IInterface {
  void zzc(GoogleSignInAccount account, Status status);

  void zze(Status status);

  void zzf(Status status);
}
