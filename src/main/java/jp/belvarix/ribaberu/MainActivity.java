/*
 * Shows PAGE in a WebView with JavaScript on and a Hashi exposed to the page as "__riba". When the
 * renderer dies, the old bridge is destroyed, a new WebView and bridge are built and loaded, and
 * only then is the old WebView destroyed. Microphone permission answers go to whichever bridge is
 * current. Pause and destroy are passed on to that bridge.
 */
package jp.belvarix.ribaberu;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** アプリの画面。ページを WebView に出し、橋（Hashi）を渡す。 */
public final class MainActivity extends Activity {
  /** ページの置き場所。 */
  static final String PAGE = "https://ribaberu.example/";
  /**
   * Request code; onRequestPermissionsResult ignores answers that carry any other code.
   */
  private static final int MIC = 1;

  private WebView web;
  private Hashi hashi;

  @Override protected void onCreate(Bundle saved) {
    super.onCreate(saved);
    Kazoe.hajime(this);
    tsukuru();
    koushiki("miru", this);
  }

  /** WebView と橋を作ってページを出す */
  private void tsukuru() {
    web = new WebView(this);
    web.getSettings().setJavaScriptEnabled(true);
    hashi = new Hashi(this, web);
    web.addJavascriptInterface(hashi, "__riba");
    web.setWebViewClient(new WebViewClient() {
      @Override public void onReceivedError(WebView v, WebResourceRequest req, WebResourceError err) {
        // Only failures of the main document are reported; subresource errors pass silently.
        if (req.isForMainFrame()) Kazoe.tsunagaranai(MainActivity.this, String.valueOf(err.getDescription()));
      }

      @Override public boolean onRenderProcessGone(WebView v, RenderProcessGoneDetail detail) {
        Kazoe.kakiteOchita(detail.didCrash());
        // 描き手が落ちた WebView と橋は捨て、新しく作って続ける
        WebView old = web;
        hashi.destroy();
        tsukuru();
        old.destroy();
        // Returning true tells WebView the app handled the lost renderer, so the app process keeps
        // running.
        return true;
      }
    });
    setContentView(web);
    web.loadUrl(PAGE);
  }

  /** Hashi から：マイクの許可を求める。答えは onMicAnswer へ */
  void askMic() {
    requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, MIC);
  }

  @Override public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
    // 空の答えは取り消し（問い合わせが重なった時も）：待たせたままにする
    if (code == MIC && res.length > 0) hashi.onMicAnswer(res[0] == PackageManager.PERMISSION_GRANTED);
  }

  @Override protected void onPause() {
    hashi.pause();
    super.onPause();
  }

  @Override protected void onDestroy() {
    hashi.destroy();
    web.destroy();
    super.onDestroy();
  }

  /** 自前の更新 Koushin の name（"miru"・"ima"）を走らせる。Koushin の無い写しでは false */
  static boolean koushiki(String name, Activity act) {
    try {
      // Any ReflectiveOperationException yields false: a missing class or method, and also an
      // exception thrown inside the invoked method, which arrives wrapped as
      // InvocationTargetException.
      Class.forName("jp.belvarix.ribaberu.Koushin").getMethod(name, Activity.class).invoke(null, act);
      return true;
    } catch (ReflectiveOperationException e) {
      return false;
    }
  }
}
