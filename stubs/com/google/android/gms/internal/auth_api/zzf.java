// Stand-in for a Google Play services internal (no served artifact has it under this name): the
// parcel helper that zzs calls.
package com.google.android.gms.internal.auth_api;

import android.os.Parcel;
import android.os.Parcelable;

public final class zzf {
  private zzf() {}

  /** Reads a parcelable written with a leading presence flag (0 for null). */
  public static <T extends Parcelable> T zzc(Parcel parcel, Parcelable.Creator<T> creator) {
    return parcel.readInt() == 0 ? null : creator.createFromParcel(parcel);
  }
}
