package com.google.android.gms.auth.api.signin.internal;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

/**
 * Process-wide cache of the default sign-in account and options, kept in one instance bound to the
 * application context.
 */
public final class zzo {
  private Storage storage;
  private static zzo instance;

  private zzo(Context context) {
    Storage loaded = Storage.getInstance(context);
    this.storage = loaded;
    // Reads the saved account and options once when the cache is created.
    Storage accountStore = this.storage;
    accountStore.getSavedDefaultGoogleSignInAccount();
    Storage optionsStore = this.storage;
    optionsStore.getSavedDefaultGoogleSignInOptions();
  }

  public static synchronized zzo zzd(Context context) {
    // Using the application context keeps the single instance from holding on to an activity.
    Context appContext = context.getApplicationContext();
    return getOrCreate(appContext);
  }

  /**
   * Only the first caller's context is used; later contexts are ignored once an instance exists.
   */
  private static synchronized zzo getOrCreate(Context context) {
    synchronized (zzo.class) {
      zzo cached; {
        if (zzo.instance != null) {
          cached = zzo.instance;
        } else {
          zzo.instance = new zzo(context);
          cached = zzo.instance;
        }
      }

      return cached;
    }
  }

  public final synchronized void clear() {
    this.storage.clear();
  }

  /**
   * Saves the account together with the options it was obtained with, replacing the stored
   * default.
   */
  public final synchronized void zzc(GoogleSignInOptions options, GoogleSignInAccount account) {
    Storage target = this.storage;
    target.saveDefaultGoogleSignInAccount(account, options);
  }
}
