// Stand-in for the Google Cast framework's SessionProvider: a provider of extra session kinds (the
// app adds none).
package com.google.android.gms.cast.framework;

public abstract class SessionProvider {}
