/*
 * Starts MainActivity under Robolectric, finds its WebView and bridge, and calls Hashi methods as
 * page JavaScript would. Results are checked against the exact strings recorded by KirokuWebView,
 * built by the sr, oto and tts helpers. Tests cover recognition with ids, speech that waits for
 * engine init, print job names, mic chunks as Base64 and cleanup on pause and destroy. They also
 * cover load errors, renderer loss, and the update offer from a newer peer.
 */
package jp.belvarix.ribaberu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;

import jp.belvarix.Kiban;
import jp.belvarix.oto.Oto;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** 画面（MainActivity）を Android のように立ち上げ、ページの JavaScript のように橋を呼ぶ。 */
public class GamenTest extends Kiban {
  private ActivityController<MainActivity> c;
  private MainActivity act;
  private WebView web;
  private Hashi hashi;

  @Implements(PrintManager.class)
  public static class Insatsu {
    /**
     * Last job name passed to print; returning null means no job is created.
     */
    static String name;

    @Implementation
    protected PrintJob print(String n, PrintDocumentAdapter a, PrintAttributes at) {
      name = n;
      return null;
    }
  }

  @Before public void hiraku() {
    // setup drives the activity through create, start and resume.
    c = Robolectric.buildActivity(MainActivity.class).setup();
    act = c.get();
    miru();
  }

  private void miru() {
    // setContentView(web) makes the WebView the first child of the content frame.
    web = (WebView) ((ViewGroup) act.findViewById(android.R.id.content)).getChildAt(0);
    // Must run again after a renderer loss, because the activity then holds a new WebView and a
    // new bridge.
    hashi = (Hashi) shadowOf(web).getJavascriptInterface("__riba");
  }

  private List<String> js() { return ((KirokuWebView) Shadow.extract(web)).js; }

  private static String sr(int id, String kind, String moji, boolean kakutei) {
    // Text is quoted with JSONObject.quote, and a missing text becomes the bare word null, so the
    // result must match the bridge's output character for character.
    return "window.__ribaSR&&window.__ribaSR(" + id + "," + JSONObject.quote(kind) + ","
        + (moji == null ? "null" : JSONObject.quote(moji)) + "," + kakutei + ")";
  }

  private static String oto(int id, String kind, String s) {
    return "window.__ribaOto&&window.__ribaOto(" + id + "," + JSONObject.quote(kind) + "," + JSONObject.quote(s) + ")";
  }

  private static String tts(int id, String kind) {
    // Unlike sr and oto, this helper wraps the id in double quotes.
    return "window.__ribaTTS&&window.__ribaTTS(\"" + id + "\",\"" + kind + "\")";
  }

  private static String logs(String tag) { return ShadowLog.getLogsForTag(tag).toString(); }

  @Test public void hiraku_pageGetsBridgeAndReports() {
    assertEquals(MainActivity.PAGE, shadowOf(web).getLastLoadedUrl());
    assertTrue(web.getSettings().getJavaScriptEnabled());
    // Startup must have logged a line containing han=1.0 under that tag.
    assertTrue(logs("FirebaseCrashlytics").contains("han=1.0"));
    // 立ち上がりの更新の下調べ（Koushin.miru）が走った
    matsu(() -> act.getSharedPreferences("koushin", 0).getLong("mita", 0) > 0);
  }

  @Test public void srStart_givesInterimAndFinalResults() {
    koe(2);
    hashi.srStart(1, "ja-JP", true);
    idle();
    kotaeru(act, false);
    // A refused permission ends id 1 with error "not-allowed" and then an end event, and nothing
    // else.
    assertEquals(List.of(sr(1, "error", "not-allowed", false), sr(1, "end", null, false)), js());
    hashi.srStart(2, "ja-JP", true);
    idle();
    kotaeru(act, true);
    matsu(() -> ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null);
    SpeechRecognizer r = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
    assertEquals("ja-JP", shadowOf(r).getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
    shadowOf(r).triggerOnPartialResults(kekka("こん"));
    shadowOf(r).triggerOnResults(kekka("こんにちは"));
    idle();
    // Entries 0 and 1 belong to id 1, so the five events of id 2 start at index 2.
    assertEquals(List.of(sr(2, "start", null, false), sr(2, "audiostart", null, false),
        sr(2, "result", "こん", false), sr(2, "result", "こんにちは", true), sr(2, "end", null, false)),
        js().subList(2, 7));

    // 聞いていない間の確定は次の srStart で返る
    SpeechRecognizer r2 = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
    // A final result makes OtoMoji start a fresh recognizer, so r2 is a new instance; its result
    // is held until srStart(3).
    assertNotSame(r, r2);
    shadowOf(r2).triggerOnResults(kekka("またね"));
    idle();
    hashi.srStart(3, "ja-JP", false);
    idle();
    assertEquals(List.of(sr(3, "start", null, false), sr(3, "audiostart", null, false),
        sr(3, "result", "またね", true), sr(3, "end", null, false)), js().subList(7, 11));

    // 新しい言葉では聞き直し、新しい番号は古い番号を aborted で終える
    hashi.srStart(4, "en-US", false);
    hashi.srStart(5, "en-US", false);
    idle();
    // srStart(5) ends the still-open id 4 with error "aborted", then end.
    assertEquals(List.of(sr(4, "error", "aborted", false), sr(4, "end", null, false)), js().subList(13, 15));
    matsu(() -> "en-US".equals(shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        .getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE)));
  }

  @Test public void ttsSpeak_waitsForInitThenSpeaksClamped() {
    hashi.ttsSpeak(1, "こんにちは", "ja-JP", 1f, 1f, 1f);
    // Rate 10 and pitch 0 reach the engine as 400 and 10, and volume 1.5 arrives as 1, as the
    // asserts below show.
    hashi.ttsSpeak(2, "さようなら", "", 10f, 0f, 1.5f);
    // Blank text gets start and end at once, before init, while the first two texts wait for
    // onInit.
    hashi.ttsSpeak(3, " ", "", 1f, 1f, 1f);
    idle();
    TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
    assertEquals(List.of(), shadowOf(tts).getSpokenTextList());
    shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    idle();
    assertEquals(List.of("こんにちは", "さようなら"), shadowOf(tts).getSpokenTextList());
    Bundle p = ReflectionHelpers.getField(tts, "mParams");
    assertEquals(List.of(400, 10), List.of(p.getInt(TextToSpeech.Engine.KEY_PARAM_RATE), p.getInt(TextToSpeech.Engine.KEY_PARAM_PITCH)));
    assertEquals(1f, ShadowTextToSpeech.getLastParams().getFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME), 0f);
    // The voice list call comes first, and it is built with single quotes, unlike the tts helper.
    assertEquals(List.of("window.__ribaTTS&&window.__ribaTTS(0,'voices')", tts(3, "start"), tts(3, "end")), js().subList(0, 3));
    assertTrue(js().containsAll(List.of(tts(1, "start"), tts(1, "end"), tts(2, "start"), tts(2, "end"))));
  }

  @Test @Config(shadows = Insatsu.class) public void print_namesTheJob() {
    hashi.print(" 請求書 ");
    idle();
    // The name is trimmed, and an empty name falls back to リバベル.
    assertEquals("請求書", Insatsu.name);
    hashi.print("");
    idle();
    assertEquals("リバベル", Insatsu.name);
  }

  @Test public void otoStart_sendsChunksOrRefusal() {
    koe(1);
    hashi.otoStart(1);
    idle();
    kotaeru(act, false);
    assertEquals(List.of(oto(1, "dame", "kyohi")), js());
    micOk();
    hashi.otoStart(2);
    byte[] kire = new byte[Oto.KATAMARI];
    Arrays.fill(kire, (byte) 1);
    // One chunk of 1s, sent as Base64 without line breaks inside single quotes.
    String koe = "window.__ribaOto&&window.__ribaOto(2,'koe','" + Base64.encodeToString(kire, Base64.NO_WRAP) + "')";
    matsu(() -> js().contains(koe));
    // Where the audio comes from is reported before the first chunk.
    assertEquals(List.of(oto(1, "dame", "kyohi"), oto(2, "doko", "jibun"), koe), js());
    assertEquals("jibun", hashi.otoIma());
  }

  @Test public void pauseAndDestroy_endMicRecognitionAndSpeech() {
    micOk();
    koe(0);
    hashi.otoStart(1);
    hashi.srStart(2, "ja-JP", false);
    matsu(() -> "jibun".equals(Oto.ima()));
    c.pause();
    // Pausing ends the mic stream for id 1 and aborts recognition for id 2.
    assertTrue(js().containsAll(List.of(oto(1, "owari", ""), sr(2, "error", "aborted", false), sr(2, "end", null, false))));
    // ima is empty once the mic is released.
    assertEquals("", Oto.ima());
    c.stop().destroy();
    // Destroy shuts down the speech engine as well as the WebView.
    assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isShutdown());
    assertTrue(shadowOf(web).wasDestroyCalled());
  }

  @Test public void webViewClient_reportsErrorAndSurvivesCrash() {
    WebViewClient cl = shadowOf(web).getWebViewClient();
    // Every proxied method returns whether its name is isForMainFrame, so that call answers true.
    WebResourceRequest req = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[]{WebResourceRequest.class}, (p, m, a) -> m.getName().equals("isForMainFrame"));
    cl.onReceivedError(web, req, new WebResourceError() {
      @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
      @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
    });
    // The main-frame error's description reaches that log tag.
    assertTrue(logs("FirebaseAnalytics").contains("net::ERR_NAME_NOT_RESOLVED"));

    WebView old = web;
    assertTrue(cl.onRenderProcessGone(web, new RenderProcessGoneDetail() {
      @Override public boolean didCrash() { return true; }
      @Override public int rendererPriorityAtExit() { return 0; }
    }));
    // The renderer's crash flag is logged before the rebuild.
    assertTrue(logs("FirebaseCrashlytics").contains("didCrash=true"));
    // Re-reads the view and bridge, since the handler replaced both.
    miru();
    assertNotSame(old, web);
    assertTrue(shadowOf(old).wasDestroyCalled());
    assertEquals(MainActivity.PAGE, shadowOf(web).getLastLoadedUrl());
    // 新しい橋も画面とつながっている
    hashi.otoStart(5);
    idle();
    kotaeru(act, false);
    assertEquals(List.of(oto(5, "dame", "kyohi")), js());
  }

  @Test public void newerPeer_offersUpdateOnce() throws Exception {
    // A peer whose minimum is one above Oto.VER, with an empty pipe.
    nakama("jp.belvarix.nakama", Oto.VER + 1, new byte[0]);
    micOk();
    hashi.otoStart(1);
    matsu(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
    assertTrue(Oto.koushinGaIru());
    AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // koushiki("ima") が Koushin.ima を走らせ、届かない更新の置き場は k_dame で知らせる
    matsu(() -> act.getString(R.string.k_dame).equals(ShadowToast.getTextOfLatestToast()));
  }
}
