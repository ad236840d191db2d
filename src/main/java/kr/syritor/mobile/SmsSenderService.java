/*
 * The foreground service that startService starts with the web user's credentials. It keeps them
 * in "syritor_sms_prefs" with active true, so that alarms, jobs and pushes find them after the
 * process restarts, drains the queue on a background thread, again every few seconds while the app
 * is hot, and then stops itself. stoppedByUser, set by stopService, ends the loop.
 */
package kr.syritor.mobile;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

public class SmsSenderService extends Service {
    public static volatile boolean stoppedByUser = false;
    private static final String[] KEPT = { "projectId", "apiKey", "uid", "refreshToken", "idToken", "webDeviceId" };
    private Thread loop;
    private final Object wake = new Object();

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SharedPreferences.Editor editor = SmsDrainer.prefs(this).edit().putBoolean("active", true);
        boolean credentials = intent != null && intent.hasExtra("uid");
        if (credentials) for (String k : KEPT) editor.putString(k, intent.getStringExtra(k));
        editor.commit();
        // 자격 증명을 저장한 뒤 토큰을 기록해야 기기 문서에 닿는다.
        if (credentials) SmsDrainer.refreshFcmToken(this);
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(
                ForegroundApiHelper.createChannel("sms_sender", "문자 발송", NotificationManager.IMPORTANCE_LOW));
            b = ForegroundApiHelper.createBuilder(this, "sms_sender");
        } else b = new Notification.Builder(this);
        Notification n = b.setSmallIcon(android.R.drawable.stat_notify_chat).setContentTitle("문자 발송 대기 중").setOngoing(true).build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ForegroundApiHelper.startForegroundWithType(this, 1, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        else startForeground(1, n);
        // 이미 돌고 있으면 대기 중인 루프를 깨워 바로 발송.
        if (loop != null && loop.isAlive()) { synchronized (wake) { wake.notifyAll(); } return START_STICKY; }
        loop = new Thread(() -> {
            try {
                do { SmsDrainer.drain(this); synchronized (wake) { wake.wait(5000); } } while (!stoppedByUser && SmsDrainer.isHot(this));
            } catch (InterruptedException ignored) {}
            stopSelf();
        });
        loop.start();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (loop != null) loop.interrupt();
        super.onDestroy();
    }
}
