/*
 * Shares one microphone stream among cooperating apps and hands it to local listeners. Each
 * process either opens the microphone itself, reading 16 kHz mono 16-bit PCM in fixed chunks, or
 * binds to a peer service that already holds it and reads PCM from a pipe that peer hands over.
 * Callers start with hajime and end with Te.yameru; the first handle starts a search, and the last
 * one leaving stops everything unless other processes still read through Soto pipes. All state is
 * static and guarded by L, while the gen and mochiBan counters tell background threads when their
 * work is stale. mojiTotonoe starts, retargets or stops OtoMoji transcription to match who wants
 * text.
 */
package jp.belvarix.oto;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * 音の相談窓。自分でマイクを持つか、仲間のアプリ（{@link #nakamaPkg}）の持ち主から声を分けてもらい、
 * 聞いている {@link Kiku} に配る。
 */
public final class Oto {
    /**
     * Intent action used both to find peer services with queryIntentServices and to bind to them.
     */
    public static final String ACTION = "jp.belvarix.oto.WAKE";
    /** マイクを持ってからこの間の声は、後から来た相手にも渡す。 */
    static final long ATOOI_MS = 2500L;
    /** 無音がこれだけ続いたら黙っているとみなす。 */
    static final long DAMARI_MS = 1500L;
    /**
     * Transaction code an owner sends to a follower's fuda, carrying the queue position and the
     * transcription language.
     */
    static final int JUNBAN = 7;
    /**
     * Bytes per chunk read and delivered: at 16000 samples per second and 2 bytes per sample, 3200
     * bytes are 1600 samples, or 100 ms of audio.
     */
    public static final int KATAMARI = 3200;
    /**
     * Wait between rival checks in mitsumeru once the MIRU_MS schedule is used up.
     */
    private static final long MIRU_ATO = 10_000L;
    static final int MOJIATO_MAX = 300;
    /**
     * Sample rate in Hz for the microphone, and the rate every chunk size and duration here
     * assumes.
     */
    public static final int RATE = 16000;
    /** つなぐ相手に求める最低の版。 */
    public static final int SAITEI = 2;
    static final String TAG = "Oto";
    /**
     * Own version, sent in the WAKETE request and compared with the versions peers report.
     */
    public static final int VER = 3;

    /**
     * Application context, set by each hajime call; it stays null until the first call, and the
     * search and mic code read it without a null check.
     */
    private static Context app;
    /**
     * Package of a peer that could not be used because of a version mismatch or a refusal. Each
     * search clears it first; if it is set after a failed search, kaishi waits instead of opening
     * the mic.
     */
    private static volatile String awanai;
    /**
     * Generation counter bumped by every kaishi and teishi. Background threads capture it and give
     * up once it differs, so a newer start or a stop cancels older work.
     */
    private static volatile int gen;
    /**
     * Set by waketeMorau when the owner answers WAKETE with code 2.
     */
    private static volatile boolean iyaDa;
    /**
     * Binding to this app's own OtoService, held only while the mic is open here; tomeruMochi
     * releases it.
     */
    private static ServiceConnection jibunConn;
    /**
     * Latched true by koushinDa and never reset in this class, so listeners hear "koushin" at most
     * once per process.
     */
    private static volatile boolean koushin;
    /**
     * Counts mic holdings: it rises on each successful motsu and on each tomeruMochi, so the read
     * loop, mitsumeru and Soto.mochi can tell whether their holding is still current.
     */
    private static volatile int mochiBan;
    /**
     * Time the mic was taken; the ATOOI_MS replay window is measured from it.
     */
    private static volatile long mochiHajime;
    /**
     * Current transcriber, or null; only mojiTotonoe creates or stops it, under L.
     */
    private static OtoMoji moji;
    /**
     * Read end of the transcript-line pipe received from the owner while following.
     */
    private static volatile ParcelFileDescriptor mojiYomi;
    /**
     * Deadline until which hoshiiKotoba keeps asking for text with no text subscribers, set after
     * taking over from a crashed owner.
     */
    private static volatile long mojiYoyakuMade;
    /**
     * Binder of the owner currently followed; null while holding the mic or stopped.
     */
    private static volatile IBinder oyaB;
    /**
     * Connection kept bound to the followed owner; oyaHanasu unbinds it.
     */
    private static ServiceConnection oyaConn;
    /**
     * Language the owner announced through JUNBAN, or null if it announced none.
     */
    private static volatile String oyaMoji;
    /**
     * Non-null exactly while this process holds the microphone; the rest of the class reads this
     * as "we are the owner".
     */
    private static volatile AudioRecord rec;
    /**
     * OtoService instance; tomeruMochi calls owaru on it when it is set.
     */
    static volatile OtoService svc;
    /**
     * Read end of the owner's PCM pipe; non-null while following an owner.
     */
    private static volatile ParcelFileDescriptor yomi;
    /**
     * Time the current run of all-zero chunks began, or 0 while sound is present.
     */
    private static volatile long zeroKara;
    /**
     * Lock for membership changes and for start, stop and handover transitions.
     */
    private static final Object L = new Object();
    /**
     * Local listener handles; a copy-on-write list lets the delivery loops iterate without taking
     * L.
     */
    private static final CopyOnWriteArrayList<Te> te = new CopyOnWriteArrayList<>();
    /**
     * Other values are "jibun" (mic held here), a peer package name (following it), "dame" (mic
     * unavailable) and "koushin" (version mismatch).
     */
    private static volatile String doko = "";   // ""=止まり
    /**
     * Other processes receiving raw PCM from this owner.
     */
    private static final CopyOnWriteArrayList<Soto> soto = new CopyOnWriteArrayList<>();
    /**
     * Other processes receiving transcript lines from this owner.
     */
    private static final CopyOnWriteArrayList<Soto> mojiSoto = new CopyOnWriteArrayList<>();
    /**
     * Language used when only outside subscribers or a takeover want text; mojiWakeru and oyaKieta
     * update it.
     */
    private static volatile String mojiKotoba = "ja-JP";
    /**
     * Chunks recorded within ATOOI_MS of taking the mic, replayed to late subscribers that ask
     * with mae. It is only filled inside that window, so it holds about 25 chunks (2500 ms / 100
     * ms), and motsu clears it on each new holding.
     */
    private static final ArrayDeque<byte[]> atoOi = new ArrayDeque<>();
    /**
     * Package of the followed owner, or empty.
     */
    private static volatile String oyaPkg = "";
    /** 持ち主から受け取った順番：0=先頭、-1=まだ。 */
    private static volatile int junban = -1;
    /**
     * Transcript lines produced within ATOOI_MS of taking the mic, replayed to late text
     * subscribers.
     */
    private static final ArrayList<String> mojiAtoOi = new ArrayList<>();
    /** 持ち主からお知らせを聞くためのカード。 */
    private static final Binder fuda = new Binder() {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // The JUNBAN parcel is an int position, optionally followed by a language string; when
            // no bytes follow the int, oyaMoji becomes null.
            if (code == JUNBAN) {
                junban = data.readInt();
                oyaMoji = data.dataAvail() > 0 ? data.readString() : null;
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }
    };
    /**
     * Recent chunks kept while someone wants text, capped at MOJIATO_MAX (300 chunks, 30 s), so a
     * new OtoMoji can be primed with them through sakini.
     */
    private static final ArrayDeque<byte[]> mojiAto = new ArrayDeque<>();
    /**
     * Waits before the first three rival checks, then MIRU_ATO after each one: checks happen at
     * about 0.3 s, 1.0 s, 3.0 s and 13 s, then every 10 s.
     */
    private static final long[] MIRU_MS = {300L, 700L, 2_000L};

    private Oto() {
    }

    /**
     * Starts listening without transcription; the Kiku.moji callback is never called for this
     * handle.
     */
    public static Te hajime(Context ctx, Kiku mado) {
        return hajime(ctx, null, mado);
    }

    /** kotoba：文字にしてほしい言葉（{@link Kiku#moji} が呼ばれる）。null なら文字なし。 */
    public static Te hajime(Context ctx, String kotoba, Kiku mado) {
        // Adds the handle under L; only the first handle, with neither mic nor owner pipe open,
        // starts a fresh search.
        Te h = new Te(mado, kotoba);
        boolean mojiTanomu = false;
        synchronized (L) {
            app = ctx.getApplicationContext();
            te.add(h);
            if (rec == null && yomi == null && te.size() == 1) {
                kaishi(0, 0);
            } else {
                // A late joiner is told the current source right away, because kaeru only
                // broadcasts changes.
                if (!doko.isEmpty()) {
                    mado.kawatta(doko);
                }
                // When following an owner that has not yet sent a transcript pipe, text must come
                // from that owner, and the binder call to it blocks, so it runs on its own thread.
                mojiTanomu = kotoba != null && yomi != null && mojiYomi == null;
            }
        }
        if (mojiTanomu) {
            // The generation is captured so mojiMorau drops the pipe if a start or stop happens
            // meanwhile.
            int g = gen;
            ito("oto-moji-tanomu", () -> {
                IBinder oya = oyaB;
                if (oya != null) mojiMorau(g, oya);
                mojiTotonoe();
            });
        } else {
            mojiTotonoe();
        }
        return h;
    }

    /**
     * Current source state as described at doko; an empty string means stopped.
     */
    public static String ima() {
        return doko;
    }

    public static String mojiJotai() {
        return OtoMoji.jotai;
    }

    static boolean motteiru() {
        return rec != null;
    }

    public static boolean koushinGaIru() {
        return koushin;
    }

    /**
     * Latches koushin and tells every listener "koushin" once; a listener that throws is logged
     * and the others still hear it.
     */
    private static void koushinDa(String aite) {
        if (!koushin) {
            koushin = true;
            Log.w(TAG, "この写しが古い（" + aite + " と話せない）→ 更新を頼む");
            for (Te h : te) {
                try {
                    h.mado.kawatta("koushin");
                } catch (RuntimeException e) {
                    Log.w(TAG, e);
                }
            }
        }
    }

    /** アプリ内更新を頼む。使えなければ Play のページを開く。 */
    public static void koushinWoTanomu(Activity act) {
        // Looks up the Play Core update classes by name through reflection, so a missing library
        // or any reflective failure falls back to playWoHiraku.
        try {
            Class<?> factoryCls = Class.forName(
                    "com.google.android.play.core.appupdate.AppUpdateManagerFactory");
            Object manager = factoryCls.getMethod("create", Context.class).invoke(null, act);
            Object task = manager.getClass()
                    .getMethod("getAppUpdateInfo").invoke(manager);
            Class<?> onSuccessCls = Class.forName("com.google.android.gms.tasks.OnSuccessListener");
            // A dynamic proxy implements OnSuccessListener; other methods return null. On success
            // it looks for a three-parameter startUpdateFlow whose last parameter is
            // AppUpdateOptions, and opens the store page if none is found or it throws.
            Object listener = Proxy.newProxyInstance(
                    onSuccessCls.getClassLoader(), new Class<?>[]{onSuccessCls},
                    (proxy, method, args) -> {
                        if (!"onSuccess".equals(method.getName())) return null;
                        try {
                            Object info = args[0];
                            Class<?> optsCls = Class.forName(
                                    "com.google.android.play.core.appupdate.AppUpdateOptions");
                            Object opts = optsCls.getMethod("defaultOptions", int.class)
                                    .invoke(null, 1);
                            for (Method m : manager.getClass().getMethods()) {
                                Class<?>[] p = m.getParameterTypes();
                                if (m.getName().equals("startUpdateFlow")
                                        && p.length == 3 && p[2] == optsCls) {
                                    m.invoke(manager, info, act, opts);
                                    return null;
                                }
                            }
                            playWoHiraku(act);
                        } catch (Throwable ignore) {
                            playWoHiraku(act);
                        }
                        return null;
                    });
            task.getClass().getMethod("addOnSuccessListener", onSuccessCls)
                    .invoke(task, listener);
        } catch (Throwable ignore) {
            playWoHiraku(act);
        }
    }

    /** Play のアプリのページを開く。無理ならふつうのページを開く。 */
    private static void playWoHiraku(Activity act) {
        // Tries the market URI restricted to the store package first; if no activity takes it, it
        // opens the web page for the same package id.
        String pkg = act.getPackageName();
        try {
            act.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + pkg)).setPackage("com.android.vending"));
            return;
        } catch (RuntimeException ignore) {
        }
        try {
            act.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + pkg)));
        } catch (RuntimeException e) {
            Log.w(TAG, "Play を開けない");
        }
    }

    /** 相手の版を2つ聞く。返事が無ければ {2, 2}。 */
    private static int[] han(IBinder oya) {
        // The reply must hold two ints (8 bytes). tsunagu checks the first against SAITEI and
        // treats a second above VER as meaning this copy is too old; kiite uses the first as the
        // peer's version. Any failure yields {SAITEI, SAITEI}, which passes both checks.
        Parcel in = Parcel.obtain(), out = Parcel.obtain();
        try {
            if (oya.transact(OtoService.HAN, in, out, 0) && out.dataAvail() >= 8) {
                return new int[]{out.readInt(), out.readInt()};
            }
        } catch (RemoteException | RuntimeException ignore) {
        } finally {
            in.recycle();
            out.recycle();
        }
        return new int[]{SAITEI, SAITEI};
    }

    /**
     * True only while holding the mic and silent for at least 1500 ms; for example, zeroKara at 10
     * 000 ms and now at 11 600 ms gives 1600 ≥ 1500.
     */
    static boolean damatteiru() {
        long m = zeroKara;
        return rec != null && m > 0 && System.currentTimeMillis() - m >= DAMARI_MS;
    }

    /**
     * Any nonzero byte resets the clock; an all-zero chunk starts it only if it is not already
     * running, so zeroKara marks the first chunk of a silent run.
     */
    private static void zeroMiru(byte[] buf, int n) {
        for (int i = 0; i < n; i++) {
            if (buf[i] != 0) {
                zeroKara = 0;
                return;
            }
        }
        if (zeroKara == 0) zeroKara = System.currentTimeMillis();
    }

    /**
     * Removing a handle that is already gone returns at once. When the last local handle leaves,
     * the mic stays open if outside PCM subscribers remain; otherwise everything stops.
     */
    static void hazusu(Te h) {
        synchronized (L) {
            if (!te.remove(h)) return;
            if (te.isEmpty()) {
                if (rec != null && !soto.isEmpty()) {
                    Log.i(TAG, "このアプリは聞き終えたが、ほかのアプリがつないでいるので持ち続ける");
                } else {
                    teishi();
                }
            }
        }
        mojiTotonoe();
    }

    /** 後追いの相手がいなくなった。だれも残っていなければマイクを放す。 */
    static void owariMiru() {
        synchronized (L) {
            if (rec != null && te.isEmpty() && soto.isEmpty()) {
                Log.i(TAG, "だれもいなくなったので放す");
                teishi();
            } else if (rec != null) {
                junbanKubaru();
            }
        }
        mojiTotonoe();
    }

    /**
     * Starts with no excluded package.
     */
    private static void kaishi(long okure, int yarikata) {
        kaishi(okure, yarikata, null);
    }

    /**
     * yarikata：0=探してからマイク、1=すぐマイク、2=しばらく探し続けてから。
     * hanareta：さっきの持ち主。探す相手から外す。
     */
    private static void kaishi(long okure, int yarikata, String hanareta) {
        // The new generation makes every older search, read and watch thread quit at its next
        // check.
        final int g = ++gen;
        ito("oto-hajime", () -> {
            try {
                if (okure > 0) Thread.sleep(okure);
            } catch (InterruptedException ignore) {
                return;
            }
            // Checked again after the delay, because a stop or newer start may have happened
            // during the sleep.
            if (g != gen) return;
            // Mode 2 polls peers every 50 ms for up to 800 ms with the short 150 ms bind wait,
            // giving a new owner time to appear before this process opens the mic itself.
            if (yarikata == 2) {
                long owari = System.currentTimeMillis() + 800L;
                while (g == gen && System.currentTimeMillis() < owari) {
                    if (sagashiteMorau(g, true, hanareta)) return;
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException ignore) {
                        return;
                    }
                }
            }
            // Mode 1 skips the search; otherwise the mic is opened only after one full search
            // fails.
            if (yarikata == 1 || !sagashiteMorau(g, false, hanareta)) {
                if (g != gen) return;
                String p = awanai;
                // A peer existed but could not be used, so the mic is not taken, which would
                // create two owners. The state becomes "koushin" and the search repeats every 3 s
                // while listeners remain.
                if (p != null && yarikata != 1) {
                    if (!"koushin".equals(doko)) {
                        Log.i(TAG, p + " と版が合わない → マイクは取らずに待つ");
                    }
                    kaeru("koushin");
                    if (!te.isEmpty()) {
                        kaishi(3000, 0, null);
                    }
                    return;
                }
                motsu(g);
            }
        });
    }

    /**
     * Bumps gen first so every thread sees the stop, then releases the mic and the owner link,
     * forgets the queue position and the text buffer, and reports the stopped state.
     */
    private static void teishi() {
        gen++;
        tomeruMochi();
        oyaHanasu();
        junban = -1;
        synchronized (mojiAto) {
            mojiAto.clear();
        }
        kaeru("");
    }

    /**
     * Same value is a no-op. The stopped state "" is recorded but not sent to listeners.
     */
    private static void kaeru(String doko) {
        if (doko.equals(Oto.doko)) return;
        Oto.doko = doko;
        Log.i(TAG, "声の元：" + (doko.isEmpty() ? "止まり" : doko));
        if (!doko.isEmpty()) {
            for (Te h : te) {
                try {
                    h.mado.kawatta(doko);
                } catch (RuntimeException e) {
                    Log.w(TAG, e);
                }
            }
        }
    }

    /**
     * Each listener's exception is caught so one bad listener cannot stop the others. When text is
     * wanted, a copy is buffered because the caller reuses b for the next chunk.
     */
    private static void kubaru(byte[] b, int n) {
        for (Te h : te) {
            try {
                h.mado.koe(b, n);
            } catch (RuntimeException e) {
                Log.w(TAG, e);
            }
        }
        if (mojiHoshii()) {
            byte[] copy = Arrays.copyOf(b, n);
            synchronized (mojiAto) {
                mojiAto.add(copy);
                while (mojiAto.size() > MOJIATO_MAX) mojiAto.poll();
            }
            OtoMoji m = moji;
            if (m != null) m.koe(b, n);
        }
    }

    /** 文字にする言葉。だれも文字を欲しがっていなければ null。 */
    private static String hoshiiKotoba() {
        String ato = null;
        for (Te h : te) if (h.kotoba != null) ato = h.kotoba;
        if (ato == null && rec != null && (!mojiSoto.isEmpty()
                || System.currentTimeMillis() < mojiYoyakuMade)) {
            ato = mojiKotoba;
        }
        return ato;
    }

    /**
     * Also true while following an owner that announced a language, so mojiAto is already filled
     * if this process must take over.
     */
    private static boolean mojiHoshii() {
        return hoshiiKotoba() != null || yomi != null && oyaMoji != null;
    }

// ── 文字 ──────────────────────────────────────────────────

    /** 文字起こしを、いまの要りように合わせて始める・言葉を変える・止める。 */
    private static void mojiTotonoe() {
        // Transcription runs when a language is wanted and either the mic is held here or an owner
        // is followed without a transcript pipe from it. In every other case an existing
        // transcriber is stopped.
        synchronized (L) {
            String k = hoshiiKotoba();
            if (k != null && (rec != null || yomi != null && mojiYomi == null) && app != null) {
                OtoMoji m = moji;
                if (m == null) {
                    moji = new OtoMoji(app, k, Oto::mojiDasu);
                    int size;
                    synchronized (mojiAto) {
                        // Copies the buffer under its own lock. The log divides by 10 because each
                        // chunk is 100 ms: 300 chunks print as 30.0 seconds.
                        moji.sakini(new ArrayList<>(mojiAto));
                        size = mojiAto.size();
                    }
                    Log.i(TAG, "文字にし始める（" + k
                            + (rec != null ? "・持ち主" : "・自分の耳")
                            + "・やり直し " + size / 10.0 + " 秒）");
                } else {
                    m.kotoba(k);
                }
            } else {
                OtoMoji m = moji;
                if (m != null) {
                    m.yameru();
                    moji = null;
                }
            }
        }
    }

    /** 自分の文字起こしから出た1行。自分の聞き手と、文字の相手に渡す。 */
    private static void mojiDasu(String line) {
        // Delivers locally, keeps early lines for late subscribers, then sends each line as one
        // UTF-8 line with inner newlines flattened, because receivers split on line ends
        // (mojiMorau uses readLine).
        mojiUketa(line);
        if (System.currentTimeMillis() - mochiHajime < ATOOI_MS) {
            synchronized (mojiAtoOi) {
                mojiAtoOi.add(line);
            }
        }
        byte[] b = (line.replace("\n", " ") + "\n").getBytes(StandardCharsets.UTF_8);
        for (Soto s : mojiSoto) {
            s.send(b, b.length);
        }
    }

    private static void mojiUketa(String line) {
        // A line containing the "kakutei" key trims the buffer to the newest 10 chunks, about 1 s
        // of audio. Lines go only to handles that asked for text.
        if (line.contains("\"kakutei\"")) {
            synchronized (mojiAto) {
                while (mojiAto.size() > 10) mojiAto.poll();
            }
        }
        for (Te h : te) {
            if (h.kotoba != null) {
                try {
                    h.mado.moji(line);
                } catch (RuntimeException e) {
                    Log.w(TAG, e);
                }
            }
        }
    }

    /**
     * Works only while holding the mic and returns the pipe's read end, or null. A non-empty
     * kotoba replaces mojiKotoba. Replay happens before the subscriber joins mojiSoto, so early
     * lines arrive before live ones; then the transcriber is started and followers learn the
     * language through junbanKubaru.
     */
    static ParcelFileDescriptor mojiWakeru(int uid, String kotoba, boolean mae) {
        if (rec == null) return null;
        if (kotoba != null && !kotoba.isEmpty()) mojiKotoba = kotoba;
        try {
            ParcelFileDescriptor[] p = ParcelFileDescriptor.createPipe();
            Soto s = new Soto(uid, p[1], mochiBan, null, mojiSoto);
            if (mae && System.currentTimeMillis() - mochiHajime < ATOOI_MS) {
                synchronized (mojiAtoOi) {
                    for (String l : mojiAtoOi) {
                        byte[] b = (l.replace("\n", " ") + "\n").getBytes(StandardCharsets.UTF_8);
                        s.send(b, b.length);
                    }
                }
            }
            mojiSoto.add(s);
            mojiTotonoe();
            junbanKubaru();
            return p[0];
        } catch (IOException e) {
            return null;
        }
    }

    /** 仲間の持ち主を探して、声を分けてもらう。 */
    private static boolean sagashiteMorau(int g, boolean shitei, String hanareta) {
        awanai = null;
        Context ctx = app;
        PackageManager pm = ctx.getPackageManager();
        List<ResolveInfo> xs;
        try {
            xs = pm.queryIntentServices(new Intent(ACTION), 0);
        } catch (RuntimeException e) {
            return false;
        }
        for (ResolveInfo x : xs) {
            if (x.serviceInfo == null) continue;
            String pkg = x.serviceInfo.packageName;
            if (pkg.equals(ctx.getPackageName()) || pkg.equals(hanareta)) continue;
            if (!nakamaPkg(ctx, pkg)) continue;
            if (tsunagu(g, ctx, new ComponentName(pkg, x.serviceInfo.name), shitei)) return true;
            if (g != gen) return true;
        }
        return false;
    }

    /** 1つの持ち主につないで声の管をもらう。もらえたらつないだまま持つ。 */
    private static boolean tsunagu(int g, Context ctx, ComponentName s, boolean shitei) {
        // Binds with BIND_INCLUDE_CAPABILITIES and waits on a latch for the binder. When
        // bindService returns false, the connection is still unbound.
        IBinder[] got = new IBinder[1];
        CountDownLatch done = new CountDownLatch(1);
        ServiceConnection c = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                got[0] = binder;
                done.countDown();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        try {
            if (!ctx.bindService(new Intent(ACTION).setComponent(s), c, Context.BIND_INCLUDE_CAPABILITIES)) {
                try {
                    ctx.unbindService(c);
                } catch (RuntimeException ignore) {
                }
                return false;
            }
        } catch (RuntimeException e) {
            return false;
        }
        // Becomes true once oyaConn owns the connection; the finally block unbinds only while this
        // is false.
        boolean azuketa = false;   // oyaConn に預けたら、ここでは外さない
        try {
            try {
                // The wait is 150 ms during mode-2 polling and 500 ms otherwise; on timeout got[0]
                // stays null and the peer is skipped.
                done.await(shitei ? 150L : 500L, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                return false;
            }
            IBinder oya = got[0];
            if (oya == null) return false;
            int[] h = han(oya);
            // A peer needing a newer version marks this copy for update and records the peer in
            // awanai, so kaishi waits instead of opening the mic.
            if (h[1] > VER) {
                koushinDa(s.getPackageName());
                awanai = s.getPackageName();
                return false;
            }
            if (h[0] < SAITEI) {
                Log.w(TAG, s.getPackageName() + " の写しが古すぎる（版 " + h[0] + "）→ つなげない");
                return false;
            }
            iyaDa = false;
            ParcelFileDescriptor mine = waketeMorau(oya, shitei);
            if (mine == null) {
                if (iyaDa) awanai = s.getPackageName();
                return false;
            }
            synchronized (L) {
                // A start or stop happened during the handshake, so the pipe is closed and true is
                // returned to end the search loop.
                if (g != gen) {
                    try {
                        mine.close();
                    } catch (IOException ignore) {
                    }
                    return true;
                }
                // Any previous owner link is dropped before the new one is stored.
                oyaHanasu();
                oyaConn = c;
                oyaB = oya;
                oyaPkg = s.getPackageName();
                yomi = mine;
            }
            azuketa = true;
            String pkg = s.getPackageName();
            try {
                // The owner's death and the end of the PCM pipe both lead to oyaKieta; after the
                // first call bumps gen, the second one sees a stale gen and returns.
                oya.linkToDeath(() -> oyaKieta(g, pkg, "死んだ知らせ"), 0);
            } catch (RemoteException ignore) {
            }
            kaeru(pkg);
            // Transcript lines are requested at once when someone wants text; mae follows shitei
            // so a replacement owner replays its early lines.
            if (hoshiiKotoba() != null) mojiMorau(g, oya, shitei);
            mojiTotonoe();
            yomuIto(g, mine, pkg);
            return true;
        } finally {
            if (!azuketa) {
                try {
                    ctx.unbindService(c);
                } catch (RuntimeException ignore) {
                }
            }
        }
    }

    /**
     * Two calls: ARU must reply 1 (the peer holds the mic); then WAKETE sends fuda, the shitei
     * flag and VER. Reply 1 carries the descriptor, and reply 2 is a refusal that sets iyaDa and
     * marks this copy for update.
     */
    private static ParcelFileDescriptor waketeMorau(IBinder oya, boolean shitei) {
        Parcel in = Parcel.obtain(), out = Parcel.obtain();
        try {
            oya.transact(OtoService.ARU, in, out, 0);
            if (out.readInt() != 1) return null;
            Parcel in2 = Parcel.obtain(), out2 = Parcel.obtain();
            try {
                in2.writeStrongBinder(fuda);
                in2.writeInt(shitei ? 1 : 0);
                in2.writeInt(VER);
                oya.transact(OtoService.WAKETE, in2, out2, 0);
                int code = out2.readInt();
                if (code == 2) {   // 断られた
                    iyaDa = true;
                    koushinDa("持ち主");
                }
                if (code != 1) return null;
                return ParcelFileDescriptor.CREATOR.createFromParcel(out2);
            } finally {
                in2.recycle();
                out2.recycle();
            }
        } catch (RemoteException | RuntimeException ignore) {
            return null;
        } finally {
            in.recycle();
            out.recycle();
        }
    }

    /**
     * Asks without replay of early lines.
     */
    private static void mojiMorau(final int g, IBinder oya) {
        mojiMorau(g, oya, false);
    }

    /** 持ち主に文字起こしを頼み、届いた行を聞き手に渡す糸を立てる。 */
    private static void mojiMorau(final int g, IBinder oya, boolean mae) {
        String k = hoshiiKotoba();
        ParcelFileDescriptor mine = null;
        Parcel in = Parcel.obtain(), out = Parcel.obtain();
        try {
            in.writeString(k);
            in.writeInt(mae ? 1 : 0);
            oya.transact(OtoService.MOJI, in, out, 0);
            if (out.dataAvail() >= 4 && out.readInt() == 1) {
                mine = ParcelFileDescriptor.CREATOR.createFromParcel(out);
            }
        } catch (RemoteException | RuntimeException ignore) {
        } finally {
            in.recycle();
            out.recycle();
        }
        if (mine == null) return;
        final ParcelFileDescriptor fd = mine;
        synchronized (L) {
            if (g != gen) {
                try {
                    fd.close();
                } catch (IOException ignore) {
                }
                return;
            }
            ParcelFileDescriptor was = mojiYomi;
            mojiYomi = fd;
            if (was != null) {
                try {
                    was.close();
                } catch (IOException ignore) {
                }
            }
        }
        ito("oto-moji", () -> {
            try (BufferedReader br = new BufferedReader(new InputStreamReader(
                    new ParcelFileDescriptor.AutoCloseInputStream(fd), StandardCharsets.UTF_8))) {
                String line;
                // Stops at end of stream or once the generation changes, checked between lines;
                // mojiYomi is cleared only if it still points at this pipe.
                while (g == gen && (line = br.readLine()) != null) {
                    mojiUketa(line);
                }
            } catch (IOException ignore) {
            }
            synchronized (L) {
                if (mojiYomi == fd) mojiYomi = null;
            }
        });
    }

    /** 持ち主からの声を読み続けて配る。管が切れたら持ち主が消えたとみなす。 */
    private static void yomuIto(final int g, final ParcelFileDescriptor yomi, final String pkg) {
        ito("oto-yomu", () -> {
            byte[] pcm = new byte[KATAMARI];
            try (InputStream is = new ParcelFileDescriptor.AutoCloseInputStream(yomi)) {
                while (g == gen) {
                    int total = 0;
                    while (total < KATAMARI) {
                        int n = is.read(pcm, total, KATAMARI - total);
                        if (n < 0) throw new IOException("おわり");
                        total += n;
                    }
                    kubaru(pcm, total);
                }
            } catch (IOException ignore) {
            }
            oyaKieta(g, pkg, "管が切れた");
        });
    }

    /** 持ち主が消えた。聞き手がいるなら、もう一度探しなおす。 */
    private static void oyaKieta(int g, String pkg, String wake) {
        synchronized (L) {
            if (g != gen || te.isEmpty()) return;
            IBinder oya = oyaB;
            boolean ochita = oya != null && !oya.pingBinder();
            int ban = junban;
            long ima = System.currentTimeMillis();
            Log.i(TAG, "持ち主が居なくなった：" + pkg
                    + "（" + wake + (ochita ? "・落ちた" : "") + "・順番 " + ban + "）t=" + ima);
            if (ochita) hokoku("Oto の持ち主が落ちた: " + pkg);
            yomi = null;
            oyaHanasu();
            junban = -1;
            if (ochita && ban == 0 && oyaMoji != null) {
                // 先頭が持ち主になる。文字の相手が来る前から文字起こしを続けておく
                mojiKotoba = oyaMoji;
                mojiYoyakuMade = ima + 3000;
                // Runs mojiTotonoe again after 3200 ms, just past the 3000 ms deadline, so the
                // transcriber stops unless a text subscriber has arrived by then.
                ito("oto-moji-yoyaku", () -> {
                    try {
                        Thread.sleep(3200);
                    } catch (InterruptedException ignore) {
                        return;
                    }
                    mojiTotonoe();
                });
            }
            oyaMoji = null;
            // 落ちた持ち主の先頭はすぐマイクを持ち、ほかはしばらく新しい持ち主を探す
            kaishi(0, ochita && ban == 0 ? 1 : 2, pkg);
        }
        mojiTotonoe();
    }

    /**
     * Fields are cleared before the descriptors are closed and the connection is unbound.
     */
    private static void oyaHanasu() {
        ServiceConnection c = oyaConn;
        oyaConn = null;
        oyaB = null;
        oyaPkg = "";
        ParcelFileDescriptor y = yomi;
        yomi = null;
        if (y != null) {
            try {
                y.close();
            } catch (IOException ignore) {
            }
        }
        ParcelFileDescriptor my = mojiYomi;
        mojiYomi = null;
        if (my != null) {
            try {
                my.close();
            } catch (IOException ignore) {
            }
        }
        if (c != null) {
            Context ctx = app;
            if (ctx != null) {
                try {
                    ctx.unbindService(c);
                } catch (RuntimeException ignore) {
                }
            }
        }
    }

// ── マイク ─────────────────────────────────────────────────

    private static AudioRecord akeru() {
        try {
            int saisho = AudioRecord.getMinBufferSize(
                    RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            AudioRecord r = new AudioRecord.Builder()
                    .setAudioSource(MediaRecorder.AudioSource.MIC)
                    .setAudioFormat(new AudioFormat.Builder()
                            .setSampleRate(RATE)
                            .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
                    .setBufferSizeInBytes(Math.max(saisho * 4, KATAMARI * 10))
                    .build();
            if (r.getState() != AudioRecord.STATE_INITIALIZED) {
                r.release();
                return null;
            }
            r.startRecording();
            return r;
        } catch (RuntimeException e) {
            Log.w(TAG, "マイクを開けない", e);
            return null;
        }
    }

    /** 自分でマイクを持ち、世代が変わるまで読み続けて配る。 */
    private static void motsu(int g) {
        Context ctx = app;
        if (ctx.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            kaeru("dame");
            return;
        }
        AudioRecord r = akeru();
        if (r == null) {
            kaeru("dame");
            synchronized (L) {
                if (g == gen && !te.isEmpty()) kaishi(3000, 0);
            }
            return;
        }
        final int mochi;
        synchronized (L) {
            // A start or stop during opening means the recorder is released unused.
            if (g != gen) {
                r.stop();
                r.release();
                return;
            }
            rec = r;
            mochi = mochiBan = mochiBan + 1;
            mochiHajime = System.currentTimeMillis();
            synchronized (atoOi) {
                atoOi.clear();
            }
            synchronized (mojiAtoOi) {
                mojiAtoOi.clear();
            }
            // 自分のサービスにつないでおく。外すのは tomeruMochi
            jibunConn = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder binder) {
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                }
            };
            try {
                ctx.bindService(new Intent(ctx, OtoService.class), jibunConn, Context.BIND_AUTO_CREATE);
            } catch (RuntimeException e) {
                Log.w(TAG, e);
            }
        }
        Log.i(TAG, "マイクを持った t=" + mochiHajime);
        // Foreground start, state report, rival watch and transcriber start follow the assignment
        // of rec, because mojiTotonoe and the watch rely on it.
        zenkei(ctx);
        kaeru("jibun");
        zeroKara = 0;
        mitsumeru(g, mochi);
        mojiTotonoe();

        boolean kireta = false;   // 開き直せなかった
        byte[] buf = new byte[KATAMARI];
        yomu:
        while (g == gen && mochiBan == mochi) {
            int total = 0;
            while (total < buf.length && g == gen && mochiBan == mochi) {
                int n = r.read(buf, total, buf.length - total);
                // A negative read means the recorder failed; it is reopened up to 20 times at 100
                // ms intervals, about 2 s in all, and the loop stops if the holding ends
                // meanwhile.
                if (n < 0) {
                    if (g != gen || mochiBan != mochi) break yomu;
                    Log.w(TAG, "マイクが切れた → 開き直す");
                    try {
                        r.release();
                    } catch (RuntimeException ignore) {
                    }
                    r = null;
                    AudioRecord mata = null;
                    for (int i = 0; i < 20 && mata == null
                            && g == gen && mochiBan == mochi; i++) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException ignore) {
                            break;
                        }
                        mata = akeru();
                    }
                    synchronized (L) {
                        if (mata == null || g != gen || mochiBan != mochi) {
                            if (mata != null) {
                                mata.release();
                            } else {
                                kireta = true;
                            }
                            break yomu;
                        }
                        rec = mata;
                    }
                    hokoku("Oto のマイクが切れたので開き直した");
                    r = mata;
                    continue yomu;
                }
                // A zero-byte read ends the fill early; an empty chunk then sleeps 10 ms instead
                // of spinning.
                if (n == 0) break;
                total += n;
            }
            if (total <= 0) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException ignore) {
                    break;
                }
                continue;
            }
            // Order per chunk: silence check, local listeners, outside readers, then the
            // early-replay buffer while inside ATOOI_MS.
            zeroMiru(buf, total);
            kubaru(buf, total);
            for (Soto s : soto) s.send(buf, total);
            if (System.currentTimeMillis() - mochiHajime < ATOOI_MS) {
                byte[] copy = Arrays.copyOf(buf, total);
                synchronized (atoOi) {
                    atoOi.add(copy);
                }
            }
        }
        if (r != null) {
            try {
                r.release();
            } catch (RuntimeException ignore) {
            }
        }
        // Only subscribers opened during this holding are closed; subscribers tagged with a
        // different mochiBan are left alone.
        for (Soto s : soto) if (s.mochi == mochi) s.shimau();
        for (Soto s : mojiSoto) if (s.mochi == mochi) s.shimau();
        // Reopening failed while this holding was still current: give up the mic and retry in 3 s,
        // or stop when no listener remains.
        if (kireta) {
            synchronized (L) {
                if (g == gen && mochiBan == mochi) {
                    tomeruMochi();
                    if (!te.isEmpty()) kaishi(3000, 0);
                    else teishi();
                }
            }
        }
    }

    /**
     * Starts OtoService in the foreground with the MOTSU action; failure is logged and recording
     * goes on.
     */
    private static void zenkei(Context ctx) {
        try {
            ctx.startForegroundService(new Intent(ctx, OtoService.class)
                    .setAction(OtoService.MOTSU));
        } catch (RuntimeException e) {
            Log.w(TAG, "前景にできない（画面が前に出ている間だけ持つ）：" + e.getMessage());
        }
    }

    /** マイクを持っている間、ほかにも持ち主がいないか見張り、いれば譲る。 */
    private static void mitsumeru(int g, int mochi) {
        ito("oto-mitsume", () -> {
            int j = 0;
            while (g == gen && mochiBan == mochi) {
                long matsu = j < MIRU_MS.length ? MIRU_MS[j] : MIRU_ATO;
                j++;
                try {
                    Thread.sleep(matsu);
                } catch (InterruptedException ignore) {
                    return;
                }
                if (g != gen || mochiBan != mochi) return;
                String aite = yuzuruAite(g);
                if (aite == null) continue;
                synchronized (L) {
                    if (g != gen || mochiBan != mochi) return;
                    Log.i(TAG, "持ち主が2人：" + aite + " に譲る");
                    tomeruMochi();
                    if (te.isEmpty()) {
                        teishi();
                    } else {
                        kaishi(0, 0);
                    }
                }
                return;
            }
        });
    }

    /** 譲るべき仲間の持ち主のパッケージ。いなければ null。 */
    private static String yuzuruAite(int g) {
        Context ctx = app;
        List<ResolveInfo> xs;
        try {
            xs = ctx.getPackageManager()
                    .queryIntentServices(new Intent(ACTION), 0);
        } catch (RuntimeException e) {
            return null;
        }
        String jibun = ctx.getPackageName();
        for (ResolveInfo x : xs) {
            if (g != gen) return null;
            if (x.serviceInfo == null) continue;
            String pkg = x.serviceInfo.packageName;
            if (pkg.equals(jibun) || !nakamaPkg(ctx, pkg)) continue;
            int[] jotai = kiite(ctx,
                    new ComponentName(pkg, x.serviceInfo.name));
            if (jotai == null) continue;
            // 新しい版の持ち主には譲り、古い版の持ち主には譲らない
            if (jotai[1] != VER) {
                if (jotai[1] > VER) return pkg;
                if (jotai[1] < VER) continue;
            }
            boolean damatte = damatteiru();
            boolean aiteDamatte = jotai[0] == 1;
            if ((!damatte || aiteDamatte) && (!damatte && aiteDamatte
                    || jibun.compareTo(pkg) <= 0)) continue;
            return pkg;
        }
        return null;
    }

    /** 相手のようすと版を聞く。聞けなければ null。 */
    private static int[] kiite(Context ctx, ComponentName s) {
        return toi(ctx, s, oya -> {
            Parcel in = Parcel.obtain(), out = Parcel.obtain();
            try {
                oya.transact(OtoService.ARU, in, out, 0);
                if (out.readInt() != 1) return null;
            } finally {
                in.recycle();
                out.recycle();
            }
            in = Parcel.obtain();
            out = Parcel.obtain();
            try {
                int damari = 0;
                if (oya.transact(OtoService.DAMARI, in, out, 0) && out.dataAvail() >= 4) {
                    damari = out.readInt();
                }
                return new int[]{damari, han(oya)[0]};
            } finally {
                in.recycle();
                out.recycle();
            }
        });
    }

    /** 相手のサービスに短くつないで1つ聞き、すぐ外す。 */
    private static <T> T toi(Context ctx, ComponentName s, ServiceCall<T> rei) {
        IBinder[] got = new IBinder[1];
        CountDownLatch done = new CountDownLatch(1);
        ServiceConnection c = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                got[0] = binder;
                done.countDown();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        try {
            if (!ctx.bindService(new Intent(ACTION).setComponent(s), c, 0)) {
                try {
                    ctx.unbindService(c);
                } catch (RuntimeException ignore) {
                }
                return null;
            }
        } catch (RuntimeException e) {
            return null;
        }
        try {
            try {
                done.await(500L, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                return null;
            }
            IBinder oya = got[0];
            if (oya == null) return null;
            try {
                return rei.call(oya);
            } catch (RemoteException | RuntimeException ignore) {
                return null;
            }
        } finally {
            try {
                ctx.unbindService(c);
            } catch (RuntimeException ignore) {
            }
        }
    }

    /**
     * Clears rec and bumps mochiBan so the read loop, the watch thread and late joiners see the
     * holding end; stop() also wakes a blocked read. Then it unbinds its own service, calls
     * OtoService.owaru and closes every subscriber.
     */
    private static void tomeruMochi() {
        AudioRecord r = rec;
        rec = null;
        mochiBan++;
        if (r != null) {
            try {
                r.stop();
            } catch (RuntimeException ignore) {
            }
        }
        ServiceConnection jc = jibunConn;
        jibunConn = null;
        if (jc != null) {
            Context ctx = app;
            if (ctx != null) {
                try {
                    ctx.unbindService(jc);
                } catch (RuntimeException ignore) {
                }
            }
        }
        OtoService s = svc;
        if (s != null) s.owaru();
        for (Soto h : soto) h.shimau();
        for (Soto m : mojiSoto) m.shimau();
    }

// ── 後追い ────────────────────────────────────────────────────────────

    static ParcelFileDescriptor wakeru(int uid, IBinder fuda, boolean mae) {
        if (rec == null) return null;
        try {
            ParcelFileDescriptor[] p = ParcelFileDescriptor.createPipe();
            Soto s = new Soto(uid, p[1], mochiBan, fuda, soto);
            if (mae && System.currentTimeMillis() - mochiHajime < ATOOI_MS) {
                // 持ってすぐの声も渡す
                synchronized (atoOi) {
                    for (byte[] b : atoOi) s.send(b, b.length);
                }
                Log.i(TAG, "後追いの声を渡す uid=" + uid + "（" + atoOi.size() + " 切れ）");
            }
            soto.add(s);
            if (fuda != null) {
                try {
                    fuda.linkToDeath(s::shimau, 0);
                } catch (RemoteException e) {
                    s.shimau();
                    return null;
                }
            }
            Log.i(TAG, "声を分けます uid=" + uid);
            junbanKubaru();
            return p[0];
        } catch (IOException e) {
            return null;
        }
    }

    /** カードを持つ後追い1人ずつに、順番と文字の言葉を知らせる。 */
    private static void junbanKubaru() {
        int i = 0;
        for (Soto s : soto) {
            if (s.fuda == null || s.owari) continue;
            Parcel in = Parcel.obtain();
            try {
                in.writeInt(i);
                in.writeString(mojiSoto.isEmpty() ? null : mojiKotoba);
                s.fuda.transact(JUNBAN, in, null, IBinder.FLAG_ONEWAY);
            } catch (RemoteException | RuntimeException ignore) {
            } finally {
                in.recycle();
            }
            i++;
        }
    }

    /** 名前つきの糸。落ちたら持ち直すか止める。 */
    private static void ito(String name, Runnable task) {
        Thread t = new Thread(() -> {
            try {
                task.run();
            } catch (Throwable e) {
                Log.e(TAG, "糸が落ちた：" + name, e);
                hokoku("Oto の糸が落ちた: " + name + " " + e);
                synchronized (L) {
                    if (!te.isEmpty()) {
                        tomeruMochi();
                        oyaHanasu();
                        kaishi(300, 0);
                    } else if (rec != null) {
                        teishi();
                    }
                }
            }
        }, name);
        t.setDaemon(true);
        t.start();
    }

    /**
     * Always logs, then records the message with Crashlytics through reflection; if that class is
     * absent, nothing more happens.
     */
    static void hokoku(String wake) {
        Log.w(TAG, "知らせ：" + wake);
        try {
            Class<?> c = Class.forName("com.google.firebase.crashlytics.FirebaseCrashlytics");
            Object crashlytics = c.getMethod("getInstance").invoke(null);
            c.getMethod("recordException", Throwable.class)
                    .invoke(crashlytics, new RuntimeException(wake));
        } catch (Throwable ignore) {
        }
    }

    /**
     * A uid counts as a peer if any package sharing it passes nakamaPkg; an unknown uid gives
     * false.
     */
    static boolean nakamaKa(Context ctx, int uid) {
        String[] pkgs = ctx.getPackageManager().getPackagesForUid(uid);
        if (pkgs == null) return false;
        for (String p : pkgs) if (nakamaPkg(ctx, p)) return true;
        return false;
    }

    /** 同じ署名か、{@link Nakama#SHOMEI} の署名を持つパッケージなら仲間。 */
    static boolean nakamaPkg(Context ctx, String pkg) {
        PackageManager pm = ctx.getPackageManager();
        try {
            if (pm.checkSignatures(ctx.getPackageName(), pkg) == PackageManager.SIGNATURE_MATCH) {
                return true;
            }
            // Each entry is turned into bytes by hex and checked as a SHA-256 signing certificate.
            for (String s : Nakama.SHOMEI) {
                if (pm.hasSigningCertificate(pkg, hex(s),
                        PackageManager.CERT_INPUT_SHA256)) {
                    return true;
                }
            }
        } catch (RuntimeException ignore) {
        }
        return false;
    }

    /**
     * Two hex digits per byte, e.g. "0aff" gives {10, -1}. An odd trailing digit is ignored
     * because the length is halved with integer division.
     */
    private static byte[] hex(String hex) {
        byte[] buf = new byte[hex.length() / 2];
        for (int i = 0; i < buf.length; i++) {
            buf[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return buf;
    }

    /**
     * One binder exchange run by toi while the short binding is open.
     */
    private interface ServiceCall<T> {
        T call(IBinder oya) throws RemoteException;
    }

    /**
     * Handle returned by hajime; yameru detaches it, and a second call does nothing because hazusu
     * returns when the handle is already gone.
     */
    public static final class Te {
        final Kiku mado;
        final String kotoba;     // 文字にする言葉。null なら文字なし

        Te(Kiku mado, String kotoba) {
            this.mado = mado;
            this.kotoba = kotoba;
        }

        public void yameru() {
            Oto.hazusu(this);
        }
    }

    /** 声または文字を管で渡す相手1人。 */
    private static final class Soto {
        volatile boolean owari;
        /**
         * Holds up to 60 chunks, about 6 s of PCM; send drops the oldest when it is full.
         */
        final ArrayBlockingQueue<byte[]> queue = new ArrayBlockingQueue<>(60);
        final int uid;
        final int mochi;                    // 渡し始めたときの mochiBan
        final ParcelFileDescriptor pipe;
        final IBinder fuda;                 // 相手のカード。文字の相手は null
        final CopyOnWriteArrayList<Soto> clients;

        Soto(int uid, ParcelFileDescriptor pipe, int mochi, IBinder fuda,
             CopyOnWriteArrayList<Soto> clients) {
            this.uid = uid;
            this.mochi = mochi;
            this.pipe = pipe;
            this.fuda = fuda;
            this.clients = clients;
            // The writer polls with a 200 ms timeout so it notices owari; a write error, for
            // example when the reader closes its end, ends the loop and finishes the subscriber.
            ito("oto-soto", () -> {
                try (OutputStream os = new ParcelFileDescriptor.AutoCloseOutputStream(pipe)) {
                    while (!owari) {
                        byte[] b = queue.poll(200, TimeUnit.MILLISECONDS);
                        if (b != null) os.write(b);
                    }
                } catch (IOException | InterruptedException ignore) {
                }
                shimau();
            });
        }

        /** 詰まっていたら古いのを1つ捨てて入れる。 */
        void send(byte[] src, int n) {
            if (owari) return;
            // Copies because the caller reuses src for the next chunk.
            byte[] buf = Arrays.copyOf(src, n);
            if (!queue.offer(buf)) {
                queue.poll();
                queue.offer(buf);
            }
        }

        void shimau() {
            synchronized (this) {
                // Returns when already finished and removed, so repeated calls from the death
                // link, the writer thread and tomeruMochi do no harm. Only the call that removes
                // the entry starts owariMiru, on its own thread, since callers such as tomeruMochi
                // may already hold L.
                if (owari && !clients.contains(this)) return;
                owari = true;
            }
            if (clients.remove(this)) {
                Log.i(TAG, "相手が去った uid=" + uid);
                ito("oto-owarimiru", Oto::owariMiru);
            }
        }
    }

    /**
     * Callbacks run on background threads. koe receives the sender's buffer, which the next chunk
     * overwrites, and only its first n bytes are valid.
     */
    public interface Kiku {
        /** 声の元が変わったとき。 */
        default void kawatta(String doko) {
        }

        void koe(byte[] pcm, int n);

        default void moji(String text) {
        }
    }
}
