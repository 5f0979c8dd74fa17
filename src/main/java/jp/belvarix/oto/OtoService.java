/*
 * Runs a microphone foreground service and answers Binder transactions about it. Status codes
 * write one or two ints, and the WAKETE and MOJI requests check the caller's uid with Oto.nakamaKa
 * before asking Oto for a descriptor, which sendResult writes. onStartCommand enters the
 * foreground only for a MOTSU intent while Oto.motteiru() is true; any other start goes through
 * owaru, which stops the service. onCreate and onDestroy publish and clear this instance in
 * Oto.svc.
 */
package jp.belvarix.oto;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.os.RemoteException;
import android.util.Log;

/**
 * マイクを使う前景サービス。Binder で状態の問い合わせと分ける依頼を受ける。
 */
public final class OtoService extends Service {

  /** Binder の取引番号 */
  static final int ARU = 1, WAKETE = 2, DAMARI = 3, HAN = 8, MOJI = 5;

  /**
   * Only start intents with this action keep the service alive; a null or other intent ends it.
   */
  static final String MOTSU = "jp.belvarix.oto.MOTSU";
  private static final int TSUCHI = 28532; // 前景サービスの通知番号
  /**
   * Guards startForeground against repeats and keeps stopForeground to the case where it was
   * started.
   */
  private boolean zenkei; // 今 startForeground しているか

  private final Binder binder = new Binder() {
    @Override protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
        throws RemoteException {
      // One-way transactions carry no reply parcel, so none of these codes are served for them.
      if (reply == null) return false;
      if (code == ARU) {
        reply.writeInt(Oto.motteiru() ? 1 : 0);
        return true;
      }
      if (code == DAMARI) {
        reply.writeInt(Oto.damatteiru() ? 1 : 0);
        return true;
      }
      if (code == HAN) {
        // The HAN reply is two ints in order: VER, then SAITEI.
        reply.writeInt(Oto.VER);
        reply.writeInt(Oto.SAITEI);
        return true;
      }
      // 文字だけを分ける
      if (code == MOJI) {
        // The calling uid is checked by nakamaKa and passed on, so a descriptor is tied to the
        // requesting app.
        int uid = Binder.getCallingUid();
        // Both fields are optional: an empty parcel gives kotoba null and mae false, and an int is
        // read only when at least four bytes remain.
        String kotoba = data.dataAvail() > 0 ? data.readString() : null;
        boolean mae = data.dataAvail() >= 4 && data.readInt() == 1;
        ParcelFileDescriptor pfd = null;
        // A rejected caller leaves pfd null, so the reply is the single int 0.
        if (Oto.nakamaKa(OtoService.this, uid)) pfd = Oto.mojiWakeru(uid, kotoba, mae);
        sendResult(reply, pfd);
        return true;
      }
      if (code == WAKETE) {
        int uid = Binder.getCallingUid();
        IBinder listener = null;
        boolean mae = false;
        // Fields are read in order: listener, flag, version. Each one is read only if the bytes
        // for it remain.
        int han = Oto.SAITEI; // 省けば SAITEI
        // With an empty parcel, listener is null, mae false and han stays SAITEI.
        if (data.dataAvail() > 0) {
          listener = data.readStrongBinder();
          if (data.dataAvail() >= 4) mae = data.readInt() == 1;
          if (data.dataAvail() >= 4) han = data.readInt();
        }
        // A version below SAITEI gets just the int 2 back, with no 0/1 prefix and no descriptor.
        if (han < Oto.SAITEI) { reply.writeInt(2); return true; }
        // From here the reply has the same layout as MOJI: 0, or 1 followed by the descriptor.
        ParcelFileDescriptor pfd = null;
        if (Oto.nakamaKa(OtoService.this, uid)) {
          pfd = Oto.wakeru(uid, listener, mae);
        }
        sendResult(reply, pfd);
        return true;
      }
      return super.onTransact(code, data, reply, flags);
    }
  };

  /** FD があれば 1 と FD を、無ければ 0 を書く */
  private static void sendResult(Parcel reply, ParcelFileDescriptor pfd) {
    // Callers read the leading int first and read a descriptor only after a 1.
    if (pfd == null) { reply.writeInt(0); return; }
    reply.writeInt(1);
    // With PARCELABLE_WRITE_RETURN_VALUE, ParcelFileDescriptor closes its own copy once written,
    // so the descriptor belongs to the caller afterwards.
    pfd.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
  }

  @Override public void onCreate() {
    super.onCreate();
    Oto.svc = this;
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    // MOTSU でマイクを持っている時だけ前景にする。それ以外は終わる
    if (intent != null && MOTSU.equals(intent.getAction()) && Oto.motteiru()) {
      // A repeated MOTSU start while already in the foreground skips all of this and just returns.
      if (!zenkei) {
        try {
          getSystemService(NotificationManager.class).createNotificationChannel(
              new NotificationChannel("oto", "マイク", NotificationManager.IMPORTANCE_MIN));
          CharSequence name = getApplicationInfo().loadLabel(getPackageManager());
          // The microphone service type is given so the foreground service may keep recording.
          startForeground(TSUCHI, new Notification.Builder(this, "oto")
              .setSmallIcon(getApplicationInfo().icon)
              .setContentTitle(name).setContentText("マイクを使っています").setOngoing(true).build(),
              ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
          zenkei = true;
          Log.i(Oto.TAG, "前景になった");
        } catch (RuntimeException e) {
          Log.w(Oto.TAG, "前景にできない（このアプリが裏から持った・自分の前景サービスがあればそのまま持てる）：" + e.getClass().getSimpleName());
          // If startForeground throws, zenkei stays false and the service stops itself.
          stopSelf();
        }
      }
      // START_NOT_STICKY keeps the system from restarting the service with a null intent.
      return START_NOT_STICKY;
    }
    owaru();
    return START_NOT_STICKY;
  }

  // 前景をやめてサービスを止める
  void owaru() {
    if (zenkei) {
      // A failure here is ignored, and zenkei is reset either way so a later start can enter the
      // foreground again.
      try { stopForeground(Service.STOP_FOREGROUND_REMOVE); } catch (RuntimeException e) {}
      zenkei = false;
    }
    stopSelf();
  }

  @Override public void onDestroy() {
    // Clears the field only if it still points here, so a newer instance's registration is kept.
    if (Oto.svc == this) Oto.svc = null;
    super.onDestroy();
  }

  @Override public IBinder onBind(Intent intent) { return binder; }
}
