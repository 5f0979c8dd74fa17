/*
 * Turns 16-bit mono PCM chunks into lines of recognized text. Callers push chunks through koe into
 * a bounded queue. For each listening session, a daemon thread drains that queue into the write
 * end of a pipe, and the pipe's read end is given to a SpeechRecognizer as its audio source.
 * Recognizer creation, restarts and teardown all run on the main looper. Every final result or
 * error starts a fresh pipe and recognizer, so listening goes on until yameru, and each result
 * reaches dasu as one JSON object.
 */
package jp.belvarix.oto;

import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * 声を文字にする。Oto の声（16000 Hz・モノラル・16 ビット）を管で Android の SpeechRecognizer に渡し、
 * 結果を1行の JSON {"shu": 種類, "moji": 文字} で返す。確定は "kakutei"、途中は "tochuu"。
 */
final class OtoMoji {
    /** "kiku"＝聞いている、"yasumi"＝止まっている。 */
    static volatile String jotai = "yasumi";

    private final Context app;
    private final Consumer<String> dasu;
    private final Handler main = new Handler(Looper.getMainLooper());
    /** 管へ書く前の声。詰まったら古いのを1つ捨てる。 */
    private final ArrayBlockingQueue<byte[]> queue = new ArrayBlockingQueue<>(60);
    /**
     * Read by the writer thread and by callers, hence volatile; once it is set, koe drops input,
     * kiku does not restart and the writer loop exits within one 200 ms poll.
     */
    private volatile boolean owari;
    // ここから下はメインスレッドだけで触る（kuda は書く糸も読む）
    private String kotoba;
    private SpeechRecognizer sr;
    /**
     * The writer thread compares this field with its own pipe by identity, so replacing or
     * clearing it here ends that thread.
     */
    private volatile ParcelFileDescriptor[] kuda;

    OtoMoji(Context app, String kotoba, Consumer<String> dasu) {
        this.app = app;
        this.kotoba = kotoba;
        this.dasu = dasu;
        // Posted so the recognizer is created on the main looper, whatever thread builds this
        // object.
        main.post(this::kiku);
    }

    /** 始める前に溜まっていた声を先に流す。 */
    void sakini(List<byte[]> mae) {
        for (byte[] b : mae) koe(b, b.length);
    }

    void koe(byte[] pcm, int n) {
        if (owari) return;
        // Copies only the first n bytes, so the queued chunk does not change if the caller later
        // writes into pcm.
        byte[] b = Arrays.copyOf(pcm, n);
        if (!queue.offer(b)) {
            queue.poll();
            queue.offer(b);
        }
    }

    /** 言葉が変われば聞き直す。 */
    void kotoba(String k) {
        main.post(() -> {
            if (owari || k.equals(kotoba)) return;
            kotoba = k;
            kiku();
        });
    }

    void yameru() {
        owari = true;
        main.post(() -> {
            tojiru();
            jotai = "yasumi";
        });
    }

    /** 新しい管と認識器で聞き始める。 */
    private void kiku() {
        // Tears down the previous recognizer and read end first; the old writer then stops on the
        // identity check or on a failed write.
        tojiru();
        if (owari) return;
        final ParcelFileDescriptor[] p;
        try {
            p = ParcelFileDescriptor.createPipe();
        } catch (IOException e) {
            Log.w(Oto.TAG, "文字の管を作れない", e);
            // No retry is scheduled here, so listening stays stopped until kotoba switches to a
            // different language.
            return;
        }
        kuda = p;
        Thread t = new Thread(() -> {
            // 読む側が閉じられるか、管が替わるまで書き続ける
            try (OutputStream os = new ParcelFileDescriptor.AutoCloseOutputStream(p[1])) {
                while (!owari && kuda == p) {
                    // The 200 ms timeout bounds how long the loop waits before it rechecks owari
                    // and kuda when no audio arrives.
                    byte[] b = queue.poll(200, TimeUnit.MILLISECONDS);
                    if (b != null) os.write(b);
                }
            } catch (IOException | InterruptedException ignore) {
            }
        }, "oto-moji-kaku");
        t.setDaemon(true);
        t.start();
        sr = SpeechRecognizer.isOnDeviceRecognitionAvailable(app)
                ? SpeechRecognizer.createOnDeviceSpeechRecognizer(app)
                : SpeechRecognizer.createSpeechRecognizer(app);
        sr.setRecognitionListener(new RecognitionListener() {
            @Override public void onPartialResults(Bundle b) { kekka("tochuu", b); }

            @Override public void onResults(Bundle b) {
                kekka("kakutei", b);
                // Posted rather than called directly, so the restart runs after this callback
                // returns.
                main.post(OtoMoji.this::kiku);
            }

            @Override public void onError(int error) {
                Log.i(Oto.TAG, "文字にできなかった：" + error);
                // すぐ同じ誤りを繰り返さないよう、少し置いて聞き直す
                main.postDelayed(OtoMoji.this::kiku, 500);
            }

            @Override public void onReadyForSpeech(Bundle b) { }
            @Override public void onBeginningOfSpeech() { }
            @Override public void onRmsChanged(float db) { }
            @Override public void onBufferReceived(byte[] b) { }
            @Override public void onEndOfSpeech() { }
            @Override public void onEvent(int type, Bundle b) { }
        });
        sr.startListening(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE, kotoba)
                .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
                .putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE, p[0])
                .putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_ENCODING, AudioFormat.ENCODING_PCM_16BIT)
                .putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_CHANNEL_COUNT, 1)
                .putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_SAMPLING_RATE, Oto.RATE));
        jotai = "kiku";
    }

    private void tojiru() {
        if (sr != null) {
            sr.destroy();
            sr = null;
        }
        // Only the read end is closed here; the write end belongs to the writer thread and closes
        // when its try block ends.
        ParcelFileDescriptor[] p = kuda;
        kuda = null;
        if (p != null) {
            try {
                p[0].close();
            } catch (IOException ignore) {
            }
        }
    }

    private void kekka(String shu, Bundle b) {
        ArrayList<String> r = b == null ? null : b.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        if (r == null || r.isEmpty()) return;
        // Only the first alternative is sent, and quote escapes both strings, so "tochuu" with
        // "こん" gives {"shu":"tochuu","moji":"こん"}.
        dasu.accept("{\"shu\":" + JSONObject.quote(shu) + ",\"moji\":" + JSONObject.quote(r.get(0)) + "}");
    }
}
