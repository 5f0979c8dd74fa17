/*
 * Serves update files from an in-memory map over this machine's HTTP server, at the host, port and
 * path taken from Koushin.DL, then drives Koushin.ima and Koushin.miru against it. Each test
 * writes version.json with ban and any APK bytes into oki before calling Koushin. It then checks
 * what the user would see or get: toasts, started intents, installer sessions and the offer
 * dialog. The server is created before each test and stopped after it.
 */
package jp.belvarix.ribaberu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import jp.belvarix.Kiban;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** 更新の置き場（Koushin.DL）をこの機械の HTTP で出し、Koushin を走らせる。 */
public class KoushinTest extends Kiban {
  /**
   * File name, relative to the DL path, mapped to the bytes to serve; a missing name gets 404.
   */
  private final Map<String, byte[]> oki = new HashMap<>();
  /**
   * Counts the times version.json was actually served.
   */
  private final AtomicInteger miraeta = new AtomicInteger();
  private HttpServer server;
  private Activity act;

  @Before public void tateru() throws Exception {
    URI dl = URI.create(Koushin.DL);
    server = HttpServer.create(new InetSocketAddress(dl.getHost(), dl.getPort()), 0);
    server.createContext(dl.getPath(), x -> {
      // The key is whatever of the request path follows the DL path.
      byte[] b = oki.get(x.getRequestURI().getPath().substring(dl.getPath().length()));
      // Compared by reference with the current version.json bytes, so only that file is counted.
      if (b != null && b == oki.get("version.json")) miraeta.incrementAndGet();
      // A length of -1 means a 404 with no body.
      x.sendResponseHeaders(b == null ? 404 : 200, b == null ? -1 : b.length);
      if (b != null) x.getResponseBody().write(b);
      x.close();
    });
    server.start();
    act = Robolectric.buildActivity(Activity.class).setup().get();
  }

  /**
   * Stops at once so the next test can bind the same address.
   */
  @After public void tatamu() { server.stop(0); }

  /**
   * For example, ban(2, "") serves {"android_ver":2,"version_name":"2.0","sha256":""}.
   */
  private void ban(int android, String sha) {
    oki.put("version.json", ("{\"android_ver\":" + android + ",\"version_name\":\"" + android
        + ".0\",\"sha256\":\"" + sha + "\"}").getBytes(StandardCharsets.UTF_8));
  }

  private void toast(int id) {
    // Also waits until Koushin's static ugoiteiru flag is false, so the next call starts with the
    // previous run over; the reset then keeps a stale toast from matching.
    matsu(() -> act.getString(id).equals(ShadowToast.getTextOfLatestToast())
        && !(boolean) ReflectionHelpers.getStaticField(Koushin.class, "ugoiteiru"));
    ShadowToast.reset();
  }

  @Test public void ima_upToDateOrWithoutInstallPermission() {
    shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
    // Version 1 gives k_saishin; version 2 without install permission gives k_kyoka and opens the
    // unknown-sources settings for this package.
    ban(1, "");
    Koushin.ima(act);
    toast(R.string.k_saishin);
    ban(2, "");
    Koushin.ima(act);
    toast(R.string.k_kyoka);
    Intent s = shadowOf(act).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, s.getAction());
    assertEquals(Uri.parse("package:" + app.getPackageName()), s.getData());
  }

  @Test public void ima_installsOnlyAVerifiedApk() throws Exception {
    shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
    byte[] apk = "PK apk".getBytes(StandardCharsets.UTF_8);
    oki.put("babel.apk", apk);
    PackageInstaller pi = app.getPackageManager().getPackageInstaller();
    // Starts with a digest that does not match the APK; this must give k_dame and open no
    // installer session.
    ban(2, "00".repeat(32));
    Koushin.ima(act);
    toast(R.string.k_dame);
    assertEquals(0, pi.getAllSessions().size());

    // Uppercase hex of the real SHA-256 of the served bytes.
    ban(2, HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("SHA-256").digest(apk)));
    boolean[] haitta = {false};
    pi.registerSessionCallback(new PackageInstaller.SessionCallback() {
      @Override public void onCreated(int id) { }
      @Override public void onBadgingChanged(int id) { }
      @Override public void onActiveChanged(int id, boolean active) { }
      @Override public void onProgressChanged(int id, float progress) { }
      // Records whether the session finished successfully.
      @Override public void onFinished(int id, boolean ok) { haitta[0] = ok; }
    });
    Koushin.ima(act);
    // 渡した APK の段が commit された
    matsu(() -> haitta[0] && pi.getAllSessions().size() == 1);
    // Android の入れる段が確認を求める
    Intent kakunin = new Intent("android.content.pm.action.CONFIRM_INSTALL");
    // Acts as the installer's answer that the user must confirm; the app is expected to start the
    // nested intent it carries.
    app.sendBroadcast(new Intent("jp.belvarix.ribaberu.koushiki.KOTAE").setPackage(app.getPackageName())
        .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
        .putExtra(Intent.EXTRA_INTENT, kakunin));
    idle();
    assertEquals(kakunin.getAction(), shadowOf(app).getNextStartedActivity().getAction());
  }

  @Test public void miru_checksOnceInSixHoursAndOffersNewVersion() {
    ban(2, "");
    Koushin.miru(act);
    matsu(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
    // A second call right after the first must not fetch version.json again, so the count stays at
    // 1.
    Koushin.miru(act);
    idle();
    assertEquals(1, miraeta.get());
    assertTrue(shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("2.0"));
  }
}
