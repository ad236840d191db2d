/*
 * The sending work that every trigger shares: picks the SmsManager of a SIM slot, lists the SIMs,
 * counts sent messages, keeps the app "hot", writes the FCM token to the web user's device
 * document, and drains users/{uid}/smsQueue through Firestore's REST API. The web user's
 * credentials live in "syritor_sms_prefs", where SmsSenderService keeps them; "firebaseHost" there,
 * when set, replaces both Google hosts.
 */
package kr.syritor.mobile;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.telephony.SmsManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SmsDrainer {
    private SmsDrainer() { }

    /**
     * Serializes whole drains; two overlapping runs could both list the same document as pending
     * before either patches it, and send it twice.
     */
    private static final Object DRAIN_LOCK = new Object();

    static SharedPreferences prefs(Context c) { return c.getSharedPreferences("syritor_sms_prefs", Context.MODE_PRIVATE); }

    // 서비스가 켜져 있고 사용자가 멈추지 않았을 때만 트리거가 발송한다.
    static boolean running(Context c) { return !SmsSenderService.stoppedByUser && prefs(c).getBoolean("active", false); }

    // 슬롯의 활성 SIM SmsManager. 슬롯이 비었거나 phone 권한이 없으면 기본 SmsManager.
    public static SmsManager smsManagerFor(Context c, int slot) {
        // Finding the slot's SIM needs READ_PHONE_STATE; without it, with an empty slot, or when
        // the lookup throws, the default SmsManager sends instead.
        try {
            if (c.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                SubscriptionInfo si = c.getSystemService(SubscriptionManager.class).getActiveSubscriptionInfoForSimSlotIndex(slot);
                if (si != null) return SmsManager.getSmsManagerForSubscriptionId(si.getSubscriptionId());
            }
        } catch (Exception e) {}
        return SmsManager.getDefault();
    }

    // 활성 SIM 목록 (simSlot 선택용).
    public static JSONArray simArray(Context c) {
        // Any exception, such as a missing permission, ends the loop and returns only the SIMs
        // listed so far, possibly none.
        JSONArray arr = new JSONArray();
        try { for (SubscriptionInfo s : c.getSystemService(SubscriptionManager.class).getActiveSubscriptionInfoList()) {
            arr.put(new JSONObject().put("slot", s.getSimSlotIndex()).put("subscriptionId", s.getSubscriptionId())
                .put("displayName", String.valueOf(s.getDisplayName())).put("carrierName", String.valueOf(s.getCarrierName())));
        } } catch (Exception e) {}
        return arr;
    }

    /**
     * Static synchronized locks the class, so concurrent callers cannot lose an increment between
     * the read and the write; 3 stored plus n = 2 stores 5.
     */
    public static synchronized void recordSent(Context c, int n) {
        SharedPreferences p = prefs(c);
        p.edit().putInt("sentCount", p.getInt("sentCount", 0) + n).apply();
    }

    // HOT 상태: 현재 종료 시각과 now+ms 중 늦은 쪽까지 (줄어들지 않음).
    public static synchronized void extendHot(Context c, long ms) {
        // Example: hotUntil at now+60 s, then ms = 1000 leaves it unchanged because now+1 s is
        // earlier; ms = 120000 moves it to now+120 s.
        SharedPreferences p = prefs(c);
        p.edit().putLong("hotUntil", Math.max(p.getLong("hotUntil", 0), System.currentTimeMillis() + ms)).apply();
    }

    /**
     * A missing key reads as 0, which is in the past, so the app starts cold.
     */
    static boolean isHot(Context c) { return prefs(c).getLong("hotUntil", 0) > System.currentTimeMillis(); }

    // FCM 토큰을 users/{uid}/devices/{webDeviceId}.fcmToken 에 기록 (메인스레드 밖에서).
    public static void refreshFcmToken(Context context) {
        final Context c = context.getApplicationContext();
        // The Task listener runs on the main thread, so the HTTP call moves to a new thread; a
        // failed token lookup does nothing.
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token -> new Thread(() -> {
            SharedPreferences p = prefs(c);
            // Without a uid and a web device id there is no document to write, so the token is
            // dropped until a later call, such as the one startService makes after storing
            // credentials.
            if (p.getString("uid", "").isEmpty() || p.getString("webDeviceId", "").isEmpty()) return;
            try { patch(c, documents(c) + "/users/" + p.getString("uid", "") + "/devices/" + p.getString("webDeviceId", ""),
                    new JSONObject().put("fcmToken", new JSONObject().put("stringValue", token)), "fcmToken");
            } catch (Exception e) { Log.w("SmsDrainer", "fcm token", e); }
        }).start());
    }

    // 대기열(status=pending) 발송: 한 번에 하나의 실행만.
    public static void drain(Context c) {
        synchronized (DRAIN_LOCK) {
            try {
                // With an empty queue Firestore's list response has no documents key, optJSONArray
                // gives null and the loop runs zero times.
                JSONArray docs = rest(c, "GET", documents(c) + "/users/" + prefs(c).getString("uid", "") + "/smsQueue", null).optJSONArray("documents");
                for (int i = 0; docs != null && i < docs.length(); i++) {
                    JSONObject f = docs.getJSONObject(i).optJSONObject("fields");
                    if (f == null || !"pending".equals(text(f, "status"))) continue;
                    String error = null;
                    try {
                        String to = text(f, "to"), body = text(f, "body");
                        // A missing simSlot means slot 0; Firestore sends integerValue as a
                        // string, which getInt parses.
                        SmsManager m = smsManagerFor(c, f.has("simSlot") ? f.getJSONObject("simSlot").getInt("integerValue") : 0);
                        // Short bodies go out as one multipart part; long ones try SmsLong first
                        // and fall back to the divider only on 2, so results 0 and 1 both count as
                        // sent. A document without a body throws here, before anything is sent.
                        if (!SmsLong.isLong(m, body) || SmsLong.send(c, m, to, body) == 2) m.sendMultipartTextMessage(to, null, m.divideMessage(body), null, null);
                        recordSent(c, 1);
                    } catch (Exception e) { error = String.valueOf(e.getMessage()); }
                    JSONObject up = new JSONObject().put("status", new JSONObject().put("stringValue", error == null ? "sent" : "failed"));
                    if (error != null) up.put("error", new JSONObject().put("stringValue", error));
                    // name is the document's full resource path from projects/ on. A failed patch
                    // throws to the outer catch and ends this drain, leaving later documents for
                    // the next trigger.
                    patch(c, host(c, "https://firestore.googleapis.com") + "/v1/" + docs.getJSONObject(i).getString("name"), up, "status", "error");
                }
            } catch (Exception e) { Log.w("SmsDrainer", "drain", e); }
        }
    }

    private static String text(JSONObject fields, String name) {
        JSONObject v = fields.optJSONObject(name);
        return v == null ? null : v.optString("stringValue", null);
    }

    private static String host(Context c, String google) { String h = prefs(c).getString("firebaseHost", ""); return h.isEmpty() ? google : h; }

    private static String documents(Context c) {
        return host(c, "https://firestore.googleapis.com") + "/v1/projects/" + prefs(c).getString("projectId", "") + "/databases/(default)/documents";
    }

    // HttpURLConnection 에는 PATCH 가 없어 POST + X-HTTP-Method-Override 로 보낸다.
    private static void patch(Context c, String url, JSONObject fields, String... mask) throws Exception {
        StringBuilder q = new StringBuilder();
        // For mask status, error the query becomes
        // ?updateMask.fieldPaths=status&updateMask.fieldPaths=error, so Firestore touches only
        // these paths and the document's other fields stay.
        for (String m : mask) q.append(q.length() == 0 ? "?" : "&").append("updateMask.fieldPaths=").append(m);
        rest(c, "PATCH", url + q, new JSONObject().put("fields", fields));
    }

    // 401 이면 id 토큰을 한 번 갱신하고 다시 시도.
    private static JSONObject rest(Context c, String method, String url, JSONObject body) throws Exception {
        // Attempt 0 may hit a 401, refresh once and loop; on attempt 1 a 401 falls through to
        // read, which throws.
        for (int attempt = 0; ; attempt++) {
            HttpURLConnection h = (HttpURLConnection) new URL(url).openConnection();
            // Read anew on each attempt, so the retry carries the token refreshIdToken just
            // stored.
            h.setRequestProperty("Authorization", "Bearer " + prefs(c).getString("idToken", ""));
            // Headers must be set before write, since getOutputStream connects; a null body leaves
            // the default GET.
            if (body != null) { h.setRequestProperty("X-HTTP-Method-Override", method); h.setRequestProperty("Content-Type", "application/json"); write(h, body.toString()); }
            if (h.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED && attempt == 0) { refreshIdToken(c); continue; }
            return new JSONObject(read(h));
        }
    }

    private static void refreshIdToken(Context c) throws Exception {
        SharedPreferences p = prefs(c);
        HttpURLConnection h = (HttpURLConnection) new URL(host(c, "https://securetoken.googleapis.com") + "/v1/token?key=" + URLEncoder.encode(p.getString("apiKey", ""), "UTF-8")).openConnection();
        write(h, "grant_type=refresh_token&refresh_token=" + URLEncoder.encode(p.getString("refreshToken", ""), "UTF-8"));
        JSONObject r = new JSONObject(read(h));
        // A response without refresh_token keeps the stored one; a failed refresh throws out of
        // rest.
        p.edit().putString("idToken", r.getString("id_token")).putString("refreshToken", r.optString("refresh_token", p.getString("refreshToken", ""))).commit();
    }

    private static void write(HttpURLConnection h, String body) throws IOException {
        h.setRequestMethod("POST"); h.setDoOutput(true);
        try (OutputStream os = h.getOutputStream()) { os.write(body.getBytes("UTF-8")); }
    }

    private static String read(HttpURLConnection h) throws IOException {
        // Any non-2xx code throws with code and path, e.g. "HTTP 401 /v1/projects/...".
        if (h.getResponseCode() / 100 != 2) throw new IOException("HTTP " + h.getResponseCode() + " " + h.getURL().getPath());
        try (InputStream in = h.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] b = new byte[8192];
            for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
            return out.toString("UTF-8");
        }
    }
}
