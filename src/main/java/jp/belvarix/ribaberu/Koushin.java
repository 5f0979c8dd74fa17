/*
 * Checks a remote version file against the installed version code and, when a newer build is
 * listed, downloads the APK, compares its SHA-256 with the listed value and hands it to
 * PackageInstaller. miru and ima both enter through sirabe, which does the network work on a
 * background thread and posts toasts and the dialog back to the main looper. otosu runs the
 * download and install session, and kotaeWoMatsu handles the installer's status broadcast. The
 * static ugoiteiru flag is shared by sirabe and otosu so that a second check or download returns
 * early while one is running.
 */
package jp.belvarix.ribaberu;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

import org.json.JSONObject;

/**
 * 自前で配る APK 更新の仕組み。
 *
 * 流れ：版番ファイル (DL + "version.json") を読んで今の版番と比べ、
 * 新しければ APK を落として PackageInstaller に渡し、Android の確認画面を出す。
 *
 * 落とした APK の SHA-256 が版番ファイルの値と一致する時だけ入れる。
 *
 * 立ち上がりでは 6 時間に 1 度だけ調べ、新版があればダイアログを出す。
 */
public final class Koushin {

    /** 版番ファイルと APK の置き場所。設定 ribaberu.dl（Java のシステム属性）で替えられる。 */
    static final String DL = System.getProperty("ribaberu.dl", "https://files.example/babel/");

    private static final String TAG = "Koushin";
    /**
     * Six hours in milliseconds: 6 × 60 × 60 × 1000 = 21,600,000.
     */
    private static final long AIDA = 6L * 60 * 60 * 1000;
    /**
     * Action of the private status broadcast; the PendingIntent and the receiver's filter both use
     * it, so they must match.
     */
    private static final String KOTAE = "jp.belvarix.ribaberu.koushiki.KOTAE";

    /**
     * Set while a check or download runs; volatile because worker threads and the main thread both
     * write and read it.
     */
    private static volatile boolean ugoiteiru;
    /**
     * True once the status receiver is registered; touched only inside the synchronized
     * kotaeWoMatsu.
     */
    private static boolean matteiru;

    private Koushin() {}

    /**
     * 立ち上がり用。6 時間に 1 度だけ調べに行く。
     * 新版が出ていたらダイアログを出す。出ていなければ黙っている。
     */
    public static void miru(Activity act) {
        SharedPreferences sp = act.getSharedPreferences("koushin", Context.MODE_PRIVATE);
        long imaMs = System.currentTimeMillis();
        long saigo = sp.getLong("mita", 0);
        // With no stored time the default 0 makes the gap huge, so the first launch checks; a
        // launch 5 hours after the stored time gives 18,000,000 < 21,600,000 and returns here.
        if (imaMs - saigo < AIDA) return;
        // The time is stored before the check runs, so a check that fails on the network still
        // waits another six hours.
        sp.edit().putLong("mita", imaMs).apply();
        sirabe(act, false);
    }

    /**
     * 今すぐ調べる（手動）。
     * 最新ならトーストで知らせ、新版ならそのまま落として入れる。
     */
    public static void ima(Activity act) {
        sirabe(act, true);
    }

    /** @param manual true なら手動（常に結果を知らせる）、false なら立ち上がり版 */
    private static void sirabe(final Activity act, final boolean manual) {
        // Returns silently while another check or download holds the flag, even for a manual
        // request.
        if (ugoiteiru) return;
        ugoiteiru = true;
        final Context app = act.getApplicationContext();
        final Handler ui = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                // The version file is capped at 64 KiB and decoded as UTF-8; a missing android_ver
                // or sha256 key throws into the catch below.
                JSONObject ver = new JSONObject(new String(yomu(DL + "version.json", 64 * 1024), "UTF-8"));
                int saishin = ver.getInt("android_ver");
                long ima = app.getPackageManager()
                        .getPackageInfo(app.getPackageName(), 0).getLongVersionCode();
                // Compares the listed integer with the installed long version code: 42 listed
                // against 42 installed counts as up to date.
                if (saishin <= ima) {
                    if (manual) ui.post(() -> Toast.makeText(app, R.string.k_saishin, Toast.LENGTH_LONG).show());
                    ugoiteiru = false;
                    return;
                }
                // version_name is optional and only shown in the dialog; without it the number
                // itself is shown.
                String hanMei = ver.optString("version_name", String.valueOf(saishin));
                String sha256 = ver.getString("sha256");

                if (manual) {
                    // Cleared before calling otosu, whose own guard would otherwise return at
                    // once.
                    ugoiteiru = false;
                    otosu(act, sha256);
                    return;
                }
                ui.post(() -> {
                    ugoiteiru = false;
                    // A dialog on a finishing or destroyed Activity would fail, so the offer is
                    // dropped.
                    if (act.isFinishing() || act.isDestroyed()) return;
                    try {
                        new AlertDialog.Builder(act)
                                .setTitle(R.string.k_atarashii)
                                .setMessage(act.getString(R.string.k_atarashii_s, hanMei))
                                .setPositiveButton(R.string.koushin_suru,
                                        (d, w) -> otosu(act, sha256))
                                .setNegativeButton(R.string.atode, null)
                                .show();
                    } catch (RuntimeException e) {
                        // 窓を出せなかった時は黙って引く。
                        Log.w(TAG, e);
                    }
                });
            } catch (Exception e) {
                Log.w(TAG, "版を見られない：" + e);
                // Any failure, whether HTTP status, size limit or bad JSON, clears the flag so a
                // later call can try again.
                ugoiteiru = false;
                if (manual) ui.post(() -> Toast.makeText(app, R.string.k_dame, Toast.LENGTH_LONG).show());
            }
        }, "riba-koushin").start();
    }

    /** 実際に落として入れる。 */
    private static void otosu(final Activity act, final String sha256) {
        if (ugoiteiru) return;
        final Context app = act.getApplicationContext();
        final Handler ui = new Handler(Looper.getMainLooper());

        // 「この出所からの入れ替え」許可が無ければ、設定画面を開くだけで終える。
        if (!app.getPackageManager().canRequestPackageInstalls()) {
            ui.post(() -> {
                Toast.makeText(app, R.string.k_kyoka, Toast.LENGTH_LONG).show();
                try {
                    act.startActivity(new Intent(
                            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + app.getPackageName())));
                } catch (RuntimeException e) {
                    Log.w(TAG, e);
                }
            });
            return;
        }

        // The flag is taken only after permission is confirmed, so the settings path above leaves
        // it clear.
        ugoiteiru = true;
        ui.post(() -> Toast.makeText(app, R.string.k_otoshite, Toast.LENGTH_LONG).show());
        new Thread(() -> {
            PackageInstaller pi = app.getPackageManager().getPackageInstaller();
            int sid = -1;
            try {
                // The whole APK, up to 209,715,200 bytes, is held in memory so it can be hashed
                // before anything is written to the session.
                byte[] apk = yomu(DL + "babel.apk", 200L * 1024 * 1024);
                String digest = hex(MessageDigest.getInstance("SHA-256").digest(apk));
                // Case is ignored because hex yields lowercase while the listed value may not.
                if (!digest.equalsIgnoreCase(sha256)) {
                    throw new IllegalStateException("SHA-256 が合わない");
                }
                PackageInstaller.SessionParams pp =
                        new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                // Binding the session to this app's package name makes the install fail for an APK
                // of any other package.
                pp.setAppPackageName(app.getPackageName());
                pp.setSize(apk.length);
                sid = pi.createSession(pp);
                try (PackageInstaller.Session ss = pi.openSession(sid)) {
                    try (OutputStream os = ss.openWrite("ribaberu.apk", 0, apk.length)) {
                        os.write(apk);
                        ss.fsync(os);
                    }
                    // Registered before commit so the first status broadcast is not missed.
                    kotaeWoMatsu(app);
                    // The session id as request code keeps each session's PendingIntent distinct,
                    // and FLAG_MUTABLE lets the installer fill in the status extras.
                    PendingIntent kotae = PendingIntent.getBroadcast(
                            app, sid,
                            new Intent(KOTAE).setPackage(app.getPackageName()),
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                    ss.commit(kotae.getIntentSender());
                }
            } catch (Exception e) {
                Log.w(TAG, "更新を落とせない：" + e);
                // sid stays -1 until createSession succeeds, so only a created session is
                // abandoned; errors while abandoning are swallowed so the toast still shows.
                if (sid >= 0) {
                    try { pi.abandonSession(sid); } catch (RuntimeException ignore) { }
                }
                ui.post(() -> Toast.makeText(app, R.string.k_dame, Toast.LENGTH_LONG).show());
            } finally {
                // Cleared on success and failure alike, so the next check can run.
                ugoiteiru = false;
            }
        }, "riba-koushin-dl").start();
    }

    /** 入れる段の返事を受ける。確認待ちなら Android の確認画面を出す。 */
    private static synchronized void kotaeWoMatsu(final Context app) {
        if (matteiru) return;
        matteiru = true;
        BroadcastReceiver rx = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent in) {
                int st = in.getIntExtra(PackageInstaller.EXTRA_STATUS,
                        PackageInstaller.STATUS_FAILURE);
                // This status carries the system confirmation intent; it is started from a
                // receiver context, hence the new-task flag.
                if (st == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                    Intent kakunin = in.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
                    if (kakunin != null) {
                        kakunin.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        try { c.startActivity(kakunin); } catch (RuntimeException e) {
                            Log.w(TAG, e);
                        }
                    }
                } else if (st != PackageInstaller.STATUS_SUCCESS) {
                    Log.w(TAG, "入らなかった：" + st + " "
                            + in.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
                    if (st != PackageInstaller.STATUS_FAILURE_ABORTED) {
                        // 利用者が取り消した時以外は知らせる。
                        Toast.makeText(c, R.string.k_dame, Toast.LENGTH_LONG).show();
                    }
                }
                // 受信は解除せず、聞き続ける。
            }
        };
        // Registered on the application context so it outlives the Activity that started the
        // update.
        app.registerReceiver(rx, new IntentFilter(KOTAE), Context.RECEIVER_NOT_EXPORTED);
    }

    private static byte[] yomu(String url, long kagiri) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setConnectTimeout(15000);
        con.setReadTimeout(30000);
        con.setUseCaches(false);
        try {
            // Any status other than 200, redirects included, becomes an exception.
            if (con.getResponseCode() != 200) {
                throw new IllegalStateException("HTTP " + con.getResponseCode());
            }
            try (InputStream in = con.getInputStream()) {
                ByteArrayOutputStream o = new ByteArrayOutputStream();
                byte[] buf = new byte[64 * 1024];
                int n;
                while ((n = in.read(buf)) > 0) {
                    o.write(buf, 0, n);
                    // Checked after each chunk: with a 64 KiB limit a body of exactly 65,536 bytes
                    // is returned, one byte more throws.
                    if (o.size() > kagiri) throw new IllegalStateException("大きすぎる");
                }
                return o.toByteArray();
            }
        } finally {
            con.disconnect();
        }
    }

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        // %02x gives each byte's unsigned two-digit form, so -1 becomes ff and 10 becomes 0a; a
        // 32-byte digest yields 64 characters.
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }
}
