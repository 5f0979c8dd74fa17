/*
 * Reports to Firebase Analytics and Crashlytics through static helpers, each wrapped in a catch of
 * Throwable so a reporting failure goes no further than the call. hajime sets the app's version
 * name as the "han" Crashlytics key, tsunagaranai logs a "tsunagaranai" event with the reason, and
 * kakiteOchita records a non-fatal exception carrying the didCrash flag.
 */
package jp.belvarix.ribaberu;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

// Firebase（Analytics と Crashlytics）への報告をまとめる。どれも失敗しても落とさない。
final class Kazoe {
  /**
   * Only static helpers; no instances are made.
   */
  private Kazoe() {}

  static void hajime(Context context) {
    try {
      FirebaseAnalytics.getInstance(context);
      // Gets the version name from BuildInfo, which gives "?" when the package lookup fails.
      FirebaseCrashlytics.getInstance().setCustomKey("han", BuildInfo.han(context));
    } catch (Throwable ignored) {
    }
  }

  /** 繋がらなかった理由を送る */
  static void tsunagaranai(Context context, String naze) {
    try {
      Bundle p = new Bundle(); p.putString("naze", naze);
      FirebaseAnalytics.getInstance(context).logEvent("tsunagaranai", p);
    } catch (Throwable ignored) {}
  }

  static void kakiteOchita(boolean didCrash) {
    try {
      FirebaseCrashlytics.getInstance().recordException(
          new RuntimeException("WebView の描き手が落ちた（didCrash=" + didCrash + "）・作り直して続けた"));
    } catch (Throwable ignored) {}
  }

  /** アプリの版名（取れなければ "?"） */
  static final class BuildInfo {
    static String han(Context c) {
      // Looks up this app's own package; any failure, including a missing package, returns "?".
      try { return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName; }
      catch (Throwable ignored) { return "?"; }
    }
  }
}
