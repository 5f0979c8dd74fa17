/*
 * Runs Oto as the using app, and OtoService as a peer app would call it. A shared Kiku listener
 * records where audio comes from, the first byte of each chunk, and each text line. Tests cover
 * holding the mic until yameru and JSON recognition lines. They check that the service answers
 * only same-signature callers and that the app follows a peer until its pipe ends. Further tests
 * cover yielding the mic to a peer or keeping it, by name and version, and opening an update page.
 */
package jp.belvarix.oto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.speech.SpeechRecognizer;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import jp.belvarix.Kiban;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowSpeechRecognizer;

/** Oto を使うアプリと、OtoService につなぐ仲間のアプリのように呼ぶ。 */
public class OtoTest extends Kiban {
  private final List<String> kawatta = new CopyOnWriteArrayList<>();
  private final List<String> moji = new CopyOnWriteArrayList<>();
  private final List<Byte> koe = new CopyOnWriteArrayList<>();

  private final Oto.Kiku kiku = new Oto.Kiku() {
    @Override public void kawatta(String doko) { kawatta.add(doko); }
    // Steps by Oto.KATAMARI and keeps each chunk's first byte; since Kiban.koe fills chunk k with
    // value k, three chunks record 1, 2, 3.
    @Override public void koe(byte[] pcm, int n) { for (int i = 0; i < n; i += Oto.KATAMARI) koe.add(pcm[i]); }
    @Override public void moji(String text) { moji.add(text); }
  };

  @Test public void hajime_holdsMicUntilYameru() {
    micOk();
    koe(3);
    Oto.Te te = Oto.hajime(app, kiku);
    matsu(() -> koe.size() == 3);
    assertEquals(List.of((byte) 1, (byte) 2, (byte) 3), koe);
    assertEquals(List.of("jibun"), kawatta);
    assertEquals("jibun", Oto.ima());
    // 自分のサービスにつなぎ（bindService）、MOTSU で前景にする
    Intent motsu = shadowOf(app).getAllStartedServices().get(1);
    assertEquals(OtoService.MOTSU, motsu.getAction());
    // Runs the recorded MOTSU intent through a real OtoService instance, so its foreground
    // notification and self-stop can be checked.
    OtoService s = Robolectric.buildService(OtoService.class, motsu).create().startCommand(0, 1).get();
    assertNotNull(shadowOf(s).getLastForegroundNotification());
    te.yameru();
    assertFalse(Oto.motteiru());
    assertTrue(shadowOf(s).isStoppedBySelf());
    assertEquals("", Oto.ima());
  }

  @Test public void hajime_withKotobaGivesJsonLines() {
    micOk();
    koe(1);
    Oto.Te te = Oto.hajime(app, "ja-JP", kiku);
    // The recognizer is made by a task on the main looper, so the test waits for it.
    matsu(() -> ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null);
    assertEquals("kiku", Oto.mojiJotai());
    SpeechRecognizer r = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
    shadowOf(r).triggerOnPartialResults(kekka("こん"));
    shadowOf(r).triggerOnResults(kekka("こんにちは"));
    assertEquals(List.of("{\"shu\":\"tochuu\",\"moji\":\"こん\"}", "{\"shu\":\"kakutei\",\"moji\":\"こんにちは\"}"), moji);
    te.yameru();
    idle();
    // This idle runs the teardown that yameru posted, which destroys the recognizer.
    assertTrue(shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).isDestroyed());
    assertEquals("yasumi", Oto.mojiJotai());
  }

  /**
   * Writes each argument in order: IBinder as a strong binder, String as a string, anything else
   * cast to Integer; the reply is rewound so it is read from the start.
   */
  private static Parcel toi(IBinder b, int code, Object... args) throws Exception {
    Parcel in = Parcel.obtain(), out = Parcel.obtain();
    for (Object a : args) {
      if (a instanceof IBinder) in.writeStrongBinder((IBinder) a);
      else if (a instanceof String) in.writeString((String) a);
      else in.writeInt((Integer) a);
    }
    b.transact(code, in, out, 0);
    out.setDataPosition(0);
    return out;
  }

  @Test public void service_servesPeersOfSameSignatureOnly() throws Exception {
    micOk();
    koe(2);
    Oto.Te te = Oto.hajime(app, kiku);
    matsu(() -> koe.size() == 2);
    IBinder b = Robolectric.buildService(OtoService.class).create().get().onBind(new Intent(Oto.ACTION));
    ireru("jp.belvarix.nakama", 10200, "0a0b");
    ireru("com.example.tanin", 10300, "0c0d");
    // Calls now come from uid 10200, which Kiban.ireru mapped to a package sharing the app's
    // signature.
    ShadowBinder.setCallingUid(10200);
    assertEquals(1, toi(b, OtoService.ARU).readInt());
    Parcel han = toi(b, OtoService.HAN);
    assertArrayEquals(new int[]{3, 2}, new int[]{han.readInt(), han.readInt()});
    // The reply is 1, followed by a pipe descriptor carrying the chunks recorded before the call.
    Parcel w = toi(b, OtoService.WAKETE, new Binder(), 1, Oto.VER);
    assertEquals(1, w.readInt());
    byte[] mae = yomu(ParcelFileDescriptor.CREATOR.createFromParcel(w), 2 * Oto.KATAMARI);
    // First bytes 1 and 2 show that both earlier chunks arrive, in order.
    assertEquals(List.of((byte) 1, (byte) 2), List.of(mae[0], mae[Oto.KATAMARI]));
    Parcel m = toi(b, OtoService.MOJI, "ja-JP", 0);
    assertEquals(1, m.readInt());
    ParcelFileDescriptor mojiKuda = ParcelFileDescriptor.CREATOR.createFromParcel(m);
    matsu(() -> ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null);
    shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(kekka("はい"));
    // 34 bytes is the UTF-8 length of the line: 25 ASCII bytes before the text, 6 for the two
    // kana, then quote, brace and newline.
    String line = new String(yomu(mojiKuda, 34), StandardCharsets.UTF_8);
    assertEquals("{\"shu\":\"kakutei\",\"moji\":\"はい\"}\n", line);

    ShadowBinder.setCallingUid(10300);
    // A caller whose package has another signature gets 0 for both WAKETE and MOJI.
    assertEquals(0, toi(b, OtoService.WAKETE, new Binder(), 1, Oto.VER).readInt());
    assertEquals(0, toi(b, OtoService.MOJI, "ja-JP", 0).readInt());
    te.yameru();
  }

  @Test public void hajime_followsPeerThenTakesMicWhenItsPipeEnds() throws Exception {
    micOk();
    koe(0);
    // The peer's pipe holds one chunk of 7s and then ends, while the app's own mic yields nothing,
    // so 7 is the only value recorded.
    byte[] oyaNoKoe = new byte[Oto.KATAMARI];
    Arrays.fill(oyaNoKoe, (byte) 7);
    nakama("jp.belvarix.nakama", 2, oyaNoKoe);
    Oto.hajime(app, kiku);
    matsu(() -> kawatta.contains("jibun"));
    // The peer is followed first; when its pipe ends, the app takes the mic itself.
    assertEquals(List.of("jp.belvarix.nakama", "jibun"), kawatta);
    assertEquals(List.of((byte) 7), koe);
  }

  @Test public void holding_yieldsToPeerThatSortsFirst() throws Exception {
    micOk();
    koe(0);
    Oto.hajime(app, kiku);
    matsu(() -> Oto.motteiru());
    // 持っている間に、同じ版でどちらも黙っていない持ち主が現れた：名前が先の方が持つ
    // 譲ったあとは仲間に従い、その管が空で切れると、またマイクを持つ
    nakama("jp.belvarix.nakama", 2, new byte[0]).aru = 2;
    matsu(() -> kawatta.size() == 3);
    assertEquals(List.of("jibun", "jp.belvarix.nakama", "jibun"), kawatta);
  }

  @Test public void holding_keepsMicFromOlderPeer() throws Exception {
    micOk();
    koe(0);
    Oto.hajime(app, kiku);
    matsu(() -> Oto.motteiru());
    // 名前が先でも、古い版の持ち主には譲らない（0.3 s と 1 s の見張りがどちらも聞くまで待つ）
    Kiban.Aite a = nakama("jp.belvarix.nakama", 2, new byte[0]);
    // The peer is one version older than Oto.VER and answers 1 twice; the wait below uses up both
    // answers before the mic is checked.
    a.han = Oto.VER - 1;
    a.aru = 2;
    matsu(() -> a.aru <= 0);
    assertTrue(Oto.motteiru());
    assertEquals(List.of("jibun"), kawatta);
  }

  private void hirakeru(Intent i, String pkg) {
    ResolveInfo ri = new ResolveInfo();
    ri.activityInfo = new ActivityInfo();
    ri.activityInfo.packageName = pkg;
    ri.activityInfo.name = pkg + ".Hiraku";
    shadowOf(app.getPackageManager()).addResolveInfoForIntent(i, ri);
  }

  @Test public void koushinWoTanomu_opensStoreOrWebPage() {
    Activity a = Robolectric.buildActivity(Activity.class).setup().get();
    // Makes startActivity fail for intents that no registered activity resolves.
    shadowOf(app).checkActivities(true);
    Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + app.getPackageName()));
    Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app.getPackageName()))
        .setPackage("com.android.vending");
    hirakeru(web, "com.example.browser");
    Oto.koushinWoTanomu(a);
    assertEquals(web.getData(), shadowOf(a).getNextStartedActivity().getData());
    hirakeru(market, "com.android.vending");
    // With both intents registered, the market one is started.
    Oto.koushinWoTanomu(a);
    assertEquals(market.getData(), shadowOf(a).getNextStartedActivity().getData());
  }
}
