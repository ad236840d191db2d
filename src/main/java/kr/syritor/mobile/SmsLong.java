/*
 * Sends a body that does not fit one SMS as one long message (LMS: an MMS whose only part is the
 * text). send encodes an m-send-req PDU, serves it to the MMS service through Pdu, a provider of
 * its own, and waits, bounded, for the sent broadcast. Results: 0 sent, 1 no answer in time (the
 * caller counts it as sent, so a slow message is not sent twice), 2 failed (the caller sends the
 * body again through the OS divider).
 */
package kr.syritor.mobile;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.telephony.SmsManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class SmsLong {
    private SmsLong() { }

    static final String AUTHORITY = "kr.syritor.mobile.smslong";
    private static final long WAIT_SECONDS = 60;

    // OS 분할 결과가 두 조각 이상이면 긴 메시지.
    public static boolean isLong(SmsManager smsManager, String body) { return smsManager.divideMessage(body).size() > 1; }

    public static int send(Context context, SmsManager smsManager, String to, String body) {
        final Context c = context.getApplicationContext();
        File f = new File(c.getCacheDir(), "lms-" + System.nanoTime() + ".pdu");
        final int[] result = { 1 };
        final CountDownLatch answered = new CountDownLatch(1);
        BroadcastReceiver rx = new BroadcastReceiver() {
            @Override public void onReceive(Context x, Intent i) { result[0] = getResultCode() == Activity.RESULT_OK ? 0 : 2; answered.countDown(); }
        };
        boolean registered = false;
        try {
            try (FileOutputStream os = new FileOutputStream(f)) { os.write(pdu(to, body)); }
            String action = c.getPackageName() + ".LMS_SENT." + f.getName();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) c.registerReceiver(rx, new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
            else c.registerReceiver(rx, new IntentFilter(action));
            registered = true;
            PendingIntent sent = PendingIntent.getBroadcast(c, 0, new Intent(action).setPackage(c.getPackageName()), PendingIntent.FLAG_IMMUTABLE);
            smsManager.sendMultimediaMessage(c, Uri.parse("content://" + AUTHORITY + "/" + f.getName()), null, null, sent);
            answered.await(WAIT_SECONDS, TimeUnit.SECONDS);
            return result[0];
        } catch (Exception e) {
            return 2;
        } finally {
            if (registered) c.unregisterReceiver(rx);
            f.delete();
        }
    }

    // m-send-req: 헤더 + multipart.mixed 본문(text/plain; charset=utf-8 한 조각).
    static byte[] pdu(String to, String body) throws Exception {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(new byte[] { (byte) 0x8C, (byte) 0x80 });                       // X-Mms-Message-Type: m-send-req
        o.write(0x98); o.write(("T" + Long.toHexString(System.nanoTime())).getBytes("US-ASCII")); o.write(0); // Transaction-Id
        o.write(new byte[] { (byte) 0x8D, (byte) 0x92 });                       // X-Mms-MMS-Version: 1.2
        o.write(new byte[] { (byte) 0x89, 0x01, (byte) 0x81 });                 // From: insert-address-token
        o.write(0x97); o.write((to + "/TYPE=PLMN").getBytes("US-ASCII")); o.write(0); // To
        o.write(new byte[] { (byte) 0x84, (byte) 0xA3 });                       // Content-Type: multipart.mixed
        byte[] text = body.getBytes("UTF-8");
        byte[] headers = { 0x03, (byte) 0x83, (byte) 0x81, (byte) 0xEA,         // text/plain; charset=utf-8
            (byte) 0x8E, 't', 'e', 'x', 't', '.', 't', 'x', 't', 0 };           // Content-Location
        o.write(1);                                                             // one part
        uintvar(o, headers.length); uintvar(o, text.length); o.write(headers); o.write(text);
        return o.toByteArray();
    }

    private static void uintvar(ByteArrayOutputStream o, int v) {
        int shift = 28;
        while (shift > 0 && (v >>> shift) == 0) shift -= 7;
        for (; shift > 0; shift -= 7) o.write(0x80 | ((v >>> shift) & 0x7F));
        o.write(v & 0x7F);
    }

    // MMS 서비스가 PDU 파일을 읽어 가는 content:// 제공자 (export 안 함, URI 권한 부여).
    public static class Pdu extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public String getType(Uri uri) { return "application/vnd.wap.mms-message"; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }
}
