// Stand-in for Firebase Crashlytics, which no registry here serves. Only the members this app
// calls; each report goes to the Android log (tag FirebaseCrashlytics) instead of to Firebase.
package com.google.firebase.crashlytics;

import android.util.Log;

public final class FirebaseCrashlytics {
  private static final FirebaseCrashlytics ONE = new FirebaseCrashlytics();

  private FirebaseCrashlytics() {}

  public static FirebaseCrashlytics getInstance() { return ONE; }

  public void setCustomKey(String key, String value) {
    Log.i("FirebaseCrashlytics", key + "=" + value);
  }

  public void recordException(Throwable e) {
    Log.w("FirebaseCrashlytics", e.toString());
  }
}
