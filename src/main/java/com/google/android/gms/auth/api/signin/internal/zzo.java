/*
 * Keeps one process-wide object wrapping Storage, and forwards clearing and saving of the default
 * sign-in account and options to it.
 */
package com.google.android.gms.auth.api.signin.internal;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

public final class zzo {
  private Storage storage;
  private static zzo instance;

  private zzo(Context context) {
    this.storage = Storage.getInstance(context);
    // Reads the saved account and options once when the cache is created.
    this.storage.getSavedDefaultGoogleSignInAccount();
    this.storage.getSavedDefaultGoogleSignInOptions();
  }

  public static synchronized zzo zzd(Context context) {
    // Passes the application context so the cached instance never holds the caller's own context.
    // Later calls return the first instance and ignore their argument.
    return getOrCreate(context.getApplicationContext());
  }

  private static synchronized zzo getOrCreate(Context context) {
    synchronized (zzo.class) {
      zzo cached;
      if (zzo.instance != null) {
        cached = zzo.instance;
      } else {
        zzo.instance = new zzo(context);
        cached = zzo.instance;
      }

      return cached;
    }
  }

  public final synchronized void clear() {
    this.storage.clear();
  }

  /**
   * The arguments are handed to Storage in the reverse order, account first and then options.
   */
  public final synchronized void zzc(GoogleSignInOptions options, GoogleSignInAccount account) {
    this.storage.saveDefaultGoogleSignInAccount(account, options);
  }
}
