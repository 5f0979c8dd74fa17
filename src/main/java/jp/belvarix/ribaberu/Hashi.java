/*
 * Bridges a WebView's JavaScript to Android speech recognition, text-to-speech, printing and the
 * Oto microphone stream. JavaScript calls arrive off the main thread, so each one that touches
 * state posts its work to the main Handler, and all fields below are changed there. Each
 * recognition or microphone session carries an id chosen by the page, with 0 meaning none. Results
 * go back through evaluateScript as calls to window.__ribaSR, __ribaTTS and __ribaOto.
 * MainActivity must pass the permission answer to onMicAnswer after askMic, call pause when
 * leaving the screen and destroy at the end.
 */
package jp.belvarix.ribaberu;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.ArrayList;

import jp.belvarix.oto.Oto;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * WebView の JavaScript に音声認識・音声合成・印刷・マイクの口を渡す橋。
 */
final class Hashi {
  private final MainActivity act;
  private final WebView web;
  /**
   * All session state is read and written in tasks posted here, so it needs no locking.
   */
  private final Handler main = new Handler(Looper.getMainLooper());

  // マイク
  private int soundId;
  /**
   * Non-null while microphone frames are flowing; otoEnd releases it with yameru.
   */
  private Oto.Te soundHandle;
  /**
   * Makes the update dialog appear at most once for this bridge.
   */
  private boolean koushinTanonda;

  // 音声認識
  private int srId;
  private String srLang = "";
  private boolean srInterim;
  /**
   * Kept across sessions and reused while the language stays srTeLang; a language change starts a
   * new one.
   */
  private Oto.Te speechHandle;
  private String srMachi; // 聞いていない間に届いた確定の文字（次の srBegin で返す）
  private String srTeLang = "";

  // 音声合成
  private TextToSpeech tts;
  /**
   * Volatile because ttsVoices reads it on the JavaScript thread while the main thread sets it.
   */
  private volatile boolean ttsReady;
  // 初期化が済むまで待たせる読み上げ
  private final ArrayList<Object[]> ttsWait = new ArrayList<>();

  /**
   * Zero when not waiting; onMicAnswer compares it with the current session id.
   */
  private int otoWaitPerm; // マイク許可の答えを待っている番号
  private int srWaitPerm;

  Hashi(MainActivity act, WebView web) {
    this.act = act;
    this.web = web;
    tts = new TextToSpeech(act.getApplicationContext(), status -> main.post(() -> {
      // The engine's init callback can arrive after destroy; the null check stops it from using a
      // shut-down engine.
      if (tts == null) return; // destroy 済み
      if (status != TextToSpeech.SUCCESS) {
        // If init fails, every queued request gets an error event and the queue is emptied.
        failWaiting();
        return;
      }
      tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
        @Override public void onStart(String id) { dispatchTtsEvent(id, "start"); }
        @Override public void onDone(String id) { dispatchTtsEvent(id, "end"); }
        @Override public void onError(String id) { dispatchTtsEvent(id, "error"); }
        @Override public void onError(String id, int code) { dispatchTtsEvent(id, "error"); }
        // Interrupted utterances get no end event, so after ttsCancel the page hears nothing more
        // about them.
        @Override public void onStop(String id, boolean interrupted) { /* 停止は JS に知らせない */ }
      });
      ttsReady = true;
      // Id 0 with 'voices' tells the page the voice list can now be read through ttsVoices.
      evaluateScript("window.__ribaTTS&&window.__ribaTTS(0,'voices')");
      // Queued requests are spoken in the order they arrived.
      for (Object[] w : ttsWait) {
        speakNow((int)w[0], (String)w[1], (String)w[2],
            (float)w[3], (float)w[4], (float)w[5]);
      }
      ttsWait.clear();
    }));
  }

  // ---- 聞く口（音声認識）----

  @JavascriptInterface public boolean srOk() {
    return SpeechRecognizer.isOnDeviceRecognitionAvailable(act)
        || SpeechRecognizer.isRecognitionAvailable(act);
  }

  @JavascriptInterface
  public void srStart(final int id, final String lang, final boolean interim) {
    main.post(() -> {
      // A new id ends the old session with an "aborted" error and end event; the same id just
      // carries on.
      if (srId != 0 && srId != id) srEnd(srId, "aborted"); // 古い番号は終えて入れ替える
      srId = id;
      srLang = lang == null ? "" : lang;
      srInterim = interim;
      if (act.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
          != PackageManager.PERMISSION_GRANTED) {
        // Without permission the id is parked and onMicAnswer later starts it or fails it.
        srWaitPerm = id;
        act.askMic();
        return;
      }
      srBegin(id);
    });
  }

  /** マイク許可の答え。待っていた番号を始めるか断る */
  void onMicAnswer(boolean ok) {
    // Both waiting slots are cleared before acting, so a second answer does nothing, and a session
    // is only resumed if its id is still current, e.g. otoStart(5) then otoStop(5) leaves soundId
    // 0 and nothing starts.
    int oto = otoWaitPerm;
    otoWaitPerm = 0;
    if (oto != 0 && oto == soundId) {
      if (ok) otoBegin(oto);
      else { dispatchSoundEvent(oto, "dame", "kyohi"); soundId = 0; }
    }
    int sr = srWaitPerm;
    srWaitPerm = 0;
    if (sr != 0 && sr == srId) {
      if (ok) srBegin(sr);
      else srEnd(sr, "not-allowed");
    }
  }

  private void srBegin(int id) {
    // An empty language falls back to the device locale tag, such as "ja-JP".
    String lang = srLang.isEmpty() ? java.util.Locale.getDefault().toLanguageTag() : srLang;
    // The old handle is stopped before a new one is made, so only one recognizer runs.
    if (speechHandle == null || !lang.equals(srTeLang)) {
      // 言語が変わったら聞き直す
      if (speechHandle != null) speechHandle.yameru();
      srTeLang = lang;
      speechHandle = Oto.hajime(act, lang, new Oto.Kiku() {
        // Oto's callbacks may come from another thread, so results are handled on the main thread.
        @Override public void moji(String json) { main.post(() -> handleRecognized(json)); }
        @Override public void kawatta(String kind) {
          if ("koushin".equals(kind)) main.post(() -> koushin());

        }
        @Override public void koe(byte[] frame, int len) { }
      });
    }
    // The start events are sent right away, even when an existing recognizer is reused.
    dispatchSpeechEvent(id, "start", null, false);
    dispatchSpeechEvent(id, "audiostart", null, false);
    String carry = srMachi;
    srMachi = null;
    // A final result that arrived while idle is delivered at once and the session ends without
    // waiting for speech.
    if (carry != null) {
      dispatchSpeechEvent(id, "result", carry, true);
      srEnd(id, null);
    }
  }

  /**
   * Expects JSON with "shu" and "moji"; malformed JSON or empty text is dropped. A "kakutei"
   * result ends the session, and other kinds are sent as interim results only if srInterim is set.
   */
  private void handleRecognized(String json) {
    final String shu, moji;
    try {
      JSONObject o = new JSONObject(json);
      shu = o.optString("shu");
      moji = o.optString("moji");
    } catch (JSONException e) { return; }
    if (moji.isEmpty()) return;
    int id = srId;
    boolean kakutei = "kakutei".equals(shu);
    if (id == 0) {
      // Only the latest final text is kept; an earlier one is overwritten.
      if (kakutei) srMachi = moji; // 聞いていない間の確定は取っておく
      return;
    }
    if (!kakutei) {
      if (srInterim) dispatchSpeechEvent(id, "result", moji, false);
      return;
    }
    dispatchSpeechEvent(id, "result", moji, true);
    srEnd(id, null);
  }

  @JavascriptInterface
  public void srStop(final int id) {
    // Stale ids are ignored; srStop and srAbort both end the session with no error event.
    main.post(() -> { if (id == srId) srEnd(id, null); });
  }

  @JavascriptInterface
  public void srAbort(final int id) {
    main.post(() -> { if (id == srId) srEnd(id, null); });
  }

  /**
   * The error event, when given, goes before end; srId is cleared only if the ended id is still
   * current.
   */
  private void srEnd(int id, String errKind) {
    if (errKind != null) dispatchSpeechEvent(id, "error", errKind, false);
    dispatchSpeechEvent(id, "end", null, false);
    if (id == srId) srId = 0;
  }

  /**
   * Releases the recognizer and any carried text but leaves srId as it is.
   */
  private void srOwari() {
    if (speechHandle != null) { speechHandle.yameru(); speechHandle = null; }
    srMachi = null;
  }

  private void dispatchSpeechEvent(int id, String kind, String moji, boolean kakutei) {
    // JSONObject.quote gives an escaped string literal that is also valid JavaScript, so quotes or
    // newlines in text keep the script intact.
    evaluateScript("window.__ribaSR&&window.__ribaSR(" + id + "," + JSONObject.quote(kind) + ","
        + (moji == null ? "null" : JSONObject.quote(moji)) + "," + kakutei + ")");
  }

  // ---- 声の口（音声合成）----

  @JavascriptInterface public boolean ttsOk() { return tts != null; }

  /** 入っている声の言語を一つずつ並べて返す */
  @JavascriptInterface public String ttsVoices() {
    JSONArray a = new JSONArray();
    // Before init finishes, or after destroy, this returns "[]".
    if (tts == null || !ttsReady) return a.toString();
    try {
      java.util.Set<String> seen = new java.util.HashSet<>();
      java.util.Set<Voice> vs = tts.getVoices();
      if (vs != null) {
        for (Voice v : vs) {
          if (v.getFeatures() != null && v.getFeatures().contains("notInstalled")) continue;
          String tag = v.getLocale().toLanguageTag();
          // Voices sharing a tag collapse to one entry, e.g. two en-US voices give one "Android
          // en-US".
          if (!seen.add(tag)) continue; // 同じ言語の声は一つに畳む
          a.put(new JSONObject().put("name", "Android " + tag).put("lang", tag));
        }
      }
    } catch (Exception e) { /* 取れた分だけ返す */ }
    return a.toString();
  }

  @JavascriptInterface
  public void ttsSpeak(final int id, final String text, final String lang,
                       final float rate, final float pitch, final float volume) {
    main.post(() -> {
      // After destroy a request fails at once with an error event.
      if (tts == null) {
        dispatchTtsEvent(String.valueOf(id), "error");
        return;
      }
      if (!ttsReady) { ttsWait.add(new Object[]{id, text, lang, rate, pitch, volume}); return; } // 初期化が済んでから読む
      speakNow(id, text, lang, rate, pitch, volume);
    });
  }

  private void speakNow(int id, String text, String lang, float rate, float pitch, float volume) {
    String uid = String.valueOf(id);
    // 空の文字や音量 0 は読まずに start と end だけ返す
    if (text == null || text.trim().isEmpty() || volume <= 0) {
      dispatchTtsEvent(uid, "start");
      dispatchTtsEvent(uid, "end");
      return;
    }
    if (lang != null && !lang.isEmpty()) {
      // "en_US" becomes "en-US"; an unsupported language leaves the engine's previous language in
      // place.
      java.util.Locale loc = java.util.Locale.forLanguageTag(lang.replace('_', '-'));
      if (tts.isLanguageAvailable(loc) >= 0) tts.setLanguage(loc);
    }
    // Clamps, e.g. rate 10 becomes 4.0 and pitch 0 becomes 0.1; these settings belong to the
    // engine and apply to later utterances too.
    tts.setSpeechRate(Math.max(0.1f, Math.min(rate, 4.0f)));
    tts.setPitch(Math.max(0.1f, Math.min(pitch, 2.0f)));
    android.os.Bundle p = new android.os.Bundle();
    p.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, Math.max(0f, Math.min(volume, 1f)));
    // QUEUE_ADD queues behind current speech; only a failed enqueue reports here, the rest comes
    // through the progress listener.
    if (tts.speak(text, TextToSpeech.QUEUE_ADD, p, uid) != TextToSpeech.SUCCESS) {
      dispatchTtsEvent(uid, "error");
    }
  }

  @JavascriptInterface
  public void ttsCancel() {
    main.post(() -> {
      // Queued pre-init requests are dropped with no events.
      ttsWait.clear();
      if (tts != null && ttsReady) tts.stop();
    });
  }

  private void dispatchTtsEvent(String uid, String kind) {
    // The id is sent as a quoted string, unlike the numeric 0 of the voices event.
    evaluateScript("window.__ribaTTS&&window.__ribaTTS(" + JSONObject.quote(uid) + "," + JSONObject.quote(kind) + ")");
  }

  private void failWaiting() {
    for (Object[] w : ttsWait) dispatchTtsEvent(String.valueOf(w[0]), "error");
    ttsWait.clear();
  }

  // ---- 印刷 ----

  @JavascriptInterface
  public void print(final String jobName) {
    main.post(() -> {
      PrintManager pm = (PrintManager) act.getSystemService(Context.PRINT_SERVICE);
      if (pm == null) return;
      // A null or blank job name falls back to the app name; others are trimmed.
      String name = jobName != null && !jobName.trim().isEmpty()
          ? jobName.trim() : act.getString(R.string.app_name);
      pm.print(name, web.createPrintDocumentAdapter(name), new PrintAttributes.Builder().build());
    });
  }

  // ---- マイクの口 ----

  @JavascriptInterface public boolean otoOk() { return true; }
  /**
   * Runs on the JavaScript thread with no hop to the main thread.
   */
  @JavascriptInterface public String otoIma() { return Oto.ima(); }

  @JavascriptInterface
  public void otoStart(final int id) {
    main.post(() -> {
      // Replacing an id ends the old stream without telling the page.
      if (soundId != 0 && soundId != id) otoEnd(); // 古い番号は終えて入れ替える
      soundId = id;
      if (act.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
          != PackageManager.PERMISSION_GRANTED) {
        otoWaitPerm = id; // 答えは onMicAnswer で受ける
        act.askMic();
        return;
      }
      otoBegin(id);
    });
  }

  /** マイクの音を JS へ流し始める */
  private void otoBegin(int id) {
    // Returns early if a stream already runs, so restarting the same id keeps the existing stream.
    if (soundHandle != null) return;
    soundHandle = Oto.hajime(act, new Oto.Kiku() {
      @Override public void koe(byte[] frame, int len) {
        // The captured id is compared with soundId so frames from an ended session are not sent.
        if (soundId != id) return; // 終えた番号には送らない
        // Only the first len bytes are encoded; evaluateScript moves the call to the main thread
        // if needed.
        String b64 = android.util.Base64.encodeToString(frame, 0, len, android.util.Base64.NO_WRAP);
        evaluateScript("window.__ribaOto&&window.__ribaOto(" + id + ",'koe','" + b64 + "')");
      }
      @Override public void kawatta(String kind) {
        if ("koushin".equals(kind)) {
          main.post(() -> koushin());
          return;
        }
        // Other state changes go to the page as a "doko" event with the kind as detail.
        if (soundId == id) dispatchSoundEvent(id, "doko", kind);
      }
    });
  }

  @JavascriptInterface
  public void otoStop(final int id) {
    main.post(() -> { if (id == soundId) otoEnd(); });
  }

  private void koushin() {
    // Skips the dialog once shown or when the activity is finishing or destroyed; the catch covers
    // any other failure to show it.
    if (koushinTanonda || act.isFinishing() || act.isDestroyed()) return;
    koushinTanonda = true;
    try {
      new AlertDialog.Builder(act).setTitle(R.string.koushin).setMessage(R.string.koushin_s)
          .setPositiveButton(R.string.koushin_suru, (d, w) -> {
            // Oto.koushinWoTanomu runs only when MainActivity.koushiki("ima", act) returns false.
            if (!MainActivity.koushiki("ima", act)) Oto.koushinWoTanomu(act);
          })
          .setNegativeButton(R.string.atode, null).show();
    } catch (RuntimeException e) {
      android.util.Log.w("Hashi", e);
    }
  }

  private void otoEnd() {
    // Sends nothing to the page; pause sends "owari" itself.
    if (soundHandle != null) { soundHandle.yameru(); soundHandle = null; }
    soundId = 0;
    otoWaitPerm = 0;
  }

  private void dispatchSoundEvent(int id, String kind, String detail) {
    evaluateScript("window.__ribaOto&&window.__ribaOto(" + id + "," + JSONObject.quote(kind)
        + "," + JSONObject.quote(detail == null ? "" : detail) + ")");
  }

  /** 画面を離れる時: マイクと音声認識を終えて JS に知らせる */
  void pause() {
    // The id is saved first because otoEnd sets soundId to 0.
    int id = soundId;
    if (id != 0) {
      otoEnd();
      dispatchSoundEvent(id, "owari", "");
    }
    int sr = srId;
    if (sr != 0) srEnd(sr, "aborted");
    // Releases the recognizer even when no session was active.
    srOwari();
  }

  void destroy() {
    otoEnd();
    srOwari();
    // Setting tts to null makes a late init callback and later ttsSpeak calls see the engine as
    // gone.
    if (tts != null) { tts.stop(); tts.shutdown(); tts = null; }
    ttsReady = false;
  }

  private void evaluateScript(String js) {
    // WebView はメインスレッドから触る
    if (Looper.myLooper() == Looper.getMainLooper()) {
      web.evaluateJavascript(js, null);
    } else {
      main.post(() -> web.evaluateJavascript(js, null));
    }
  }
}
