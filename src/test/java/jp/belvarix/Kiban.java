/*
 * Base for Robolectric tests. Before each test it resets process-wide statics of Oto and Koushin.
 * After each test it calls yameru on every element of Oto's te list and stops the mic. Helpers
 * pump the main looper until a condition holds, answer permission requests and feed numbered fake
 * microphone chunks. Others build recognition bundles, read pipes, install packages with the same
 * or another signature, and register Aite as a directly bound peer service.
 */
package jp.belvarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.speech.SpeechRecognizer;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import jp.belvarix.oto.Oto;
import jp.belvarix.ribaberu.Koushin;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** 試しの土台：Android（Robolectric）の役と、仲間のアプリの役。 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Kiban.KirokuWebView.class)
public abstract class Kiban {
  protected Application app;

  /** evaluateJavascript をすべて書き留める WebView。 */
  @Implements(WebView.class)
  public static class KirokuWebView extends ShadowWebView {
    /**
     * Copy-on-write, so a test can read the list while calls are still being appended.
     */
    public final List<String> js = new CopyOnWriteArrayList<>();

    @Implementation
    protected void evaluateJavascript(String s, ValueCallback<String> cb) {
      js.add(s);
      super.evaluateJavascript(s, cb);
    }
  }

  @Before public void atarashii() {
    app = RuntimeEnvironment.getApplication();
    // 一つの JVM で続けて試すので、プロセスごとの static を新しいプロセスのように戻す
    ReflectionHelpers.setStaticField(Oto.class, "koushin", false);
    ReflectionHelpers.setStaticField(Koushin.class, "ugoiteiru", false);
    ReflectionHelpers.setStaticField(Koushin.class, "matteiru", false);
  }

  @After public void katazuke() {
    List<Oto.Te> te = ReflectionHelpers.getStaticField(Oto.class, "te");
    for (Oto.Te t : te) t.yameru();
    // 仲間に分けている間も持ち続けるマイクを、プロセスが終わったように止める
    ReflectionHelpers.callStaticMethod(Oto.class, "teishi");
    ShadowAudioRecord.clearSource();
    // Runs the tasks those calls posted to the main looper, such as recognizer teardown.
    idle();
  }

  /** 主の糸を回しながら、できるまで待つ（5 秒まで）。 */
  protected static void matsu(BooleanSupplier dekita) {
    // Polls every 10 ms, running the main looper each time, and fails once 5000 ms pass; the last
    // idle also runs tasks posted just as the condition came true.
    long made = System.currentTimeMillis() + 5000;
    while (!dekita.getAsBoolean()) {
      assertTrue("待ちきれない", System.currentTimeMillis() < made);
      idle();
      try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
    }
    idle();
  }

  /** マイクの許可を問われた利用者の答えを、Android のように返す（onRequestPermissionsResult に届く）。 */
  protected void kotaeru(Activity act, boolean ok) {
    ShadowActivity.PermissionsRequest r = shadowOf(act).getLastRequestedPermission();
    assertEquals(List.of(Manifest.permission.RECORD_AUDIO), Arrays.asList(r.requestedPermissions));
    // The permission is granted before dispatch, so code that handles the answer sees it when it
    // checks.
    if (ok) micOk();
    // Calls Activity's hidden dispatch method with the request code and an Intent holding the
    // names and one result, as the platform would.
    ReflectionHelpers.callInstanceMethod(act, "dispatchRequestPermissionsResult",
        ClassParameter.from(int.class, r.requestCode), ClassParameter.from(Intent.class, new Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, r.requestedPermissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                new int[]{ok ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED})));
    idle();
  }

  protected static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

  protected void micOk() { shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO); }

  /** マイクの声：値 n の 3200 バイトの切れを n = 1..kazu、あとは何も来ない。 */
  protected static void koe(int kazu) {
    // A one-element array, so the anonymous source can update the running byte count.
    int[] okutta = {0};
    ShadowAudioRecord.setSourceProvider(r -> new ShadowAudioRecord.AudioRecordSource() {
      @Override public int readInByteArray(byte[] b, int off, int size, boolean blocking) {
        // Counts down from kazu chunks, and each read is filled with one value taken from its
        // starting offset. With reads of exactly one chunk, kazu = 2 gives a chunk of 1s, then a
        // chunk of 2s, then 0 on every later read.
        int n = Math.min(size, kazu * Oto.KATAMARI - okutta[0]);
        if (n <= 0) return 0;
        Arrays.fill(b, off, off + n, (byte) (okutta[0] / Oto.KATAMARI + 1));
        okutta[0] += n;
        return n;
      }
    });
  }

  protected static Bundle kekka(String moji) {
    Bundle b = new Bundle();
    b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(moji)));
    return b;
  }

  /** 管（ここでは一時ファイル）から n バイト読む。 */
  protected static byte[] yomu(ParcelFileDescriptor pfd, int n) {
    FileInputStream in = new FileInputStream(pfd.getFileDescriptor());
    byte[] b = new byte[n];
    int[] got = {0};
    matsu(() -> {
      try {
        // A read of -1 at end of stream adds 0, so the loop keeps trying until the 5 s limit.
        got[0] += Math.max(0, in.read(b, got[0], n - got[0]));
      } catch (IOException e) { throw new AssertionError(e); }
      return got[0] == n;
    });
    return b;
  }

  /** 同じ署名のアプリ（shomei が同じ）か、違う署名のアプリを入れる。 */
  protected void ireru(String pkg, int uid, String shomei) {
    // Gives this app the signature "0a0b" on every call, so a package installed with the same
    // string matches it.
    shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
        .signatures = new Signature[]{new Signature("0a0b")};
    PackageInfo pi = new PackageInfo();
    pi.packageName = pkg;
    pi.signatures = new Signature[]{new Signature(shomei)};
    shadowOf(app.getPackageManager()).installPackage(pi);
    // Maps uid to the package, so a caller uid set through ShadowBinder resolves to pkg.
    shadowOf(app.getPackageManager()).setPackagesForUid(uid, pkg);
  }

  /** マイクを持っている仲間のアプリ：OtoService の答え方で、管には koe を入れておく。 */
  protected Aite nakama(String pkg, int minimum, byte[] koe) throws IOException {
    ireru(pkg, 10200, "0a0b");
    ResolveInfo ri = new ResolveInfo();
    ri.serviceInfo = new ServiceInfo();
    ri.serviceInfo.packageName = pkg;
    ri.serviceInfo.name = "jp.belvarix.oto.OtoService";
    shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Oto.ACTION), ri);
    Aite a = new Aite(minimum, koe);
    shadowOf(app).setComponentNameAndServiceForBindService(
        new ComponentName(pkg, ri.serviceInfo.name), a);
    // bindService then hands back a and calls onServiceConnected at once, without a looper step.
    shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true);
    return a;
  }

  /**
   * Fake peer Binder. Code 8 answers han and minimum, and code 2 answers 1 and the pipe's read
   * end. Code 1 answers 1 while aru is positive, so aru = 2 gives 1, 1, then 0. Every other code
   * answers 0.
   */
  public static final class Aite extends Binder {
    final int minimum;
    /**
     * Filled in the constructor, whose write end is closed afterwards, so a reader gets koe and
     * then end of stream.
     */
    final ParcelFileDescriptor[] kuda = ParcelFileDescriptor.createPipe();
    /** ARU に「持っている」と答える回数。 */
    public int aru = 1;
    /** HAN に答える版。 */
    public int han = Oto.VER;

    Aite(int minimum, byte[] koe) throws IOException {
      this.minimum = minimum;
      try (OutputStream o = new ParcelFileDescriptor.AutoCloseOutputStream(kuda[1])) {
        o.write(koe);
      }
    }

    @Override protected boolean onTransact(int code, Parcel in, Parcel out, int flags) {
      if (code == 8) { out.writeInt(han); out.writeInt(minimum); return true; }
      if (code == 1) { out.writeInt(aru-- > 0 ? 1 : 0); return true; }
      // PARCELABLE_WRITE_RETURN_VALUE makes writeToParcel close kuda[0] after writing it.
      if (code == 2) { out.writeInt(1); kuda[0].writeToParcel(out, Parcelable.PARCELABLE_WRITE_RETURN_VALUE); return true; }
      out.writeInt(0);
      return true;
    }
  }
}
