/*
 * Starts the app by hand under Robolectric rather than testing it: launches MainActivity, prints
 * the page it loaded, reports text-to-speech as ready, then calls the page's JavaScript bridge as
 * listed in the hashi property. After each bridge call it lets background work settle and answers
 * any new permission request from the mic property. At the end it prints each script the app sent
 * to the page.
 */
package jp.belvarix.ribaberu;

import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.lang.reflect.Method;

import jp.belvarix.Kiban;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * アプリの始まり（試しではない）：mvn test -Dtest=Kidou
 * Android（ここでは Robolectric）の役だけをする：MainActivity を立ち上げ、主の糸を回し、ログとページの置き場所を出す。
 * ページの JavaScript が呼ぶ橋の呼び出しは -Dhashi="ttsSpeak 1 こんにちは ja-JP 1 1 1;print 請求書" のように並べ、
 * マイクの許可を問われた利用者の答えは -Dmic=yes（既定は no）。マイクは無音を実時間で出す。
 */
public class Kidou extends Kiban {
  @Test public void hajimeru() throws Exception {
    ShadowLog.stream = System.out;
    ShadowAudioRecord.setSourceProvider(r -> new ShadowAudioRecord.AudioRecordSource() {
      @Override public int readInByteArray(byte[] b, int off, int size, boolean blocking) {
        // Sleeps 1 ms per 32 bytes asked for, so reads pace like a live microphone; for example,
        // 3200 bytes take 100 ms. On interrupt it reports 0 bytes read.
        try { Thread.sleep(size / 32); } catch (InterruptedException e) { return 0; }
        return size;
      }
    });
    MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
    // Assumes the WebView is the first child of the content view; otherwise the cast fails.
    WebView web = (WebView) ((ViewGroup) act.findViewById(android.R.id.content)).getChildAt(0);
    System.out.println("ページ：" + shadowOf(web).getLastLoadedUrl());
    // 声の合成の機械が用意できた
    shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    Object hashi = shadowOf(web).getJavascriptInterface("__riba");
    Object kiita = null;
    // With no hashi property the one call is an empty string, which matches no method name, so
    // nothing is invoked.
    for (String yobi : System.getProperty("hashi", "").split(";")) {
      String[] w = yobi.trim().split(" +");
      for (Method m : hashi.getClass().getMethods()) {
        // A method is matched by name and argument count only, so every overload with that count
        // is invoked.
        if (!m.getName().equals(w[0]) || m.getParameterCount() != w.length - 1) continue;
        Object[] a = new Object[w.length - 1];
        for (int i = 0; i < a.length; i++) {
          Class<?> t = m.getParameterTypes()[i];
          // Boolean.valueOf is true only for "true", so "1" gives false; text that is not a number
          // throws for int or float.
          a[i] = t == int.class ? Integer.valueOf(w[i + 1]) : t == float.class ? Float.valueOf(w[i + 1])
              : t == boolean.class ? Boolean.valueOf(w[i + 1]) : w[i + 1];
        }
        System.out.println("橋：" + yobi.trim() + " → " + m.invoke(hashi, a));
        mawasu();
        // Compares by reference, so each new request is answered once.
        if (shadowOf(act).getLastRequestedPermission() != kiita) {
          kiita = shadowOf(act).getLastRequestedPermission();
          kotaeru(act, "yes".equals(System.getProperty("mic")));
          mawasu();
        }
      }
    }
    mawasu();
    for (String js : ((KirokuWebView) Shadow.extract(web)).js) {
      // Scripts longer than 120 characters are cut to 120 and end with an ellipsis.
      System.out.println("ページへ：" + (js.length() > 120 ? js.substring(0, 120) + "…" : js));
    }
  }

  /** 裏の糸の仕事が主の糸に届くまで、しばらく回す。 */
  private static void mawasu() {
    // 300 ms from now, handed to matsu as a time-based condition.
    long made = System.currentTimeMillis() + 300;
    matsu(() -> System.currentTimeMillis() >= made);
  }
}
