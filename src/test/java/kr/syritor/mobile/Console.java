/*
 * The README's example: MainActivity under Robolectric, with this console doing the host's and the
 * phone's part. Each line of standard input is one of
 *   Method {json}       the web layer's call of the Sms plugin; prints what it resolves or rejects
 *   grant | deny        answers the pending permission dialog
 *   say WORD, WORD      the words the speech recognizer heard
 *   queue UID TO BODY   puts a pending message into users/UID/smsQueue of the Firebase stand-in
 *   push TOPIC          an FCM data message to that topic, delivered only when it is subscribed
 * After each line it does what Android would: runs the services that the app started or stopped,
 * lets the main looper and delayed posts run, and sends what the app hands to the SmsManager.
 */
package kr.syritor.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.telephony.SmsManager;


import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSmsManager;

import stubs.FirebaseRestServer;

@RunWith(RobolectricTestRunner.class)
public class Console {
    static final String PROJECT = "demo";
    private static final Map<String, ServiceController<? extends Service>> running = new HashMap<>();

    public static void main(String[] args) {
        org.junit.runner.Result r = JUnitCore.runClasses(Console.class);
        r.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void session() throws Exception {
        MainActivity a = start();
        FirebaseRestServer rest = new FirebaseRestServer();
        rest.signIn("demo-id-token", "demo-refresh-token");
        SmsDrainer.prefs(a).edit().putString("firebaseHost", rest.url()).commit();
        Object[] seen = new Object[2];
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        for (String line; (line = in.readLine()) != null; ) {
            String[] w = line.trim().split("\\s+", 2);
            String rest1 = w.length > 1 ? w[1] : "";
            switch (w[0]) {
                case "": continue;
                case "grant": case "deny": answerDialog(a, w[0].equals("grant")); break;
                case "say": recognize(a, Activity.RESULT_OK, rest1.split(",\\s*")); break;
                case "queue": {
                    String[] q = rest1.split("\\s+", 3);
                    rest.put(PROJECT, "users/" + q[0] + "/smsQueue/m" + System.nanoTime(), pending(q[1], q[2]));
                    break;
                }
                case "push":
                    if (!FirebaseMessaging.getInstance().push(a, rest1)) System.out.println("not subscribed: " + rest1);
                    break;
                default:
                    a.getBridge().call("Sms", w[0], new PluginCall(new JSObject(rest1.isEmpty() ? "{}" : rest1),
                        (ok, error) -> System.out.println(error == null ? ok : "rejected: " + error)));
            }
            for (int i = 0; i < 20; i++) { step(); phone(seen); }
        }
        rest.stop();
    }

    // A phone that can send SMS, and the app started on it.
    static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    // The phone: prints each text message that goes out and reports each MMS as sent.
    private static void phone(Object[] seen) throws Exception {
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        ShadowSmsManager.TextMultipartParams t = sms.getLastSentMultipartTextMessageParams();
        if (t != null && t != seen[0]) { seen[0] = t; System.out.println("SMS to " + t.getDestinationAddress() + ": " + String.join("", t.getParts())); }
        ShadowSmsManager.SendMultimediaMessageParams m = sms.getLastSentMultimediaMessageParams();
        if (m != null && m != seen[1]) { seen[1] = m; System.out.println("LMS sent"); m.getSentIntent().send(Activity.RESULT_OK); }
    }

    static JSONObject pending(String to, String body) throws Exception {
        return new JSONObject().put("to", new JSONObject().put("stringValue", to))
            .put("body", new JSONObject().put("stringValue", body)).put("status", new JSONObject().put("stringValue", "pending"));
    }

    static void answerDialog(Activity a, boolean grant) {
        ShadowActivity.PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
        if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(req.requestedPermissions);
        int[] results = new int[req.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        shadowOf(a).internalCallDispatchActivityResult("@android:requestPermissions:", req.requestCode, Activity.RESULT_OK,
            new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", req.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
    }

    static void recognize(Activity a, int resultCode, String... words) {
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a).receiveResult(started.intent, resultCode,
            new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList(words))));
    }

    static void settle() throws InterruptedException { for (int i = 0; i < 20; i++) step(); }

    // What Android does between two events: starts and stops services, runs the main looper.
    static void step() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; ) stop(i.getComponent().getClassName());
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            String name = i.getComponent().getClassName();
            ServiceController<? extends Service> c = running.get(name);
            try { if (c == null) running.put(name, c = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), i).create()); }
            catch (ClassNotFoundException e) { throw new IllegalStateException(e); }
            c.withIntent(i).startCommand(0, 1);
        }
        for (Map.Entry<String, ServiceController<? extends Service>> e : new HashMap<>(running).entrySet())
            if (shadowOf(e.getValue().get()).isStoppedBySelf()) stop(e.getKey());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        Thread.sleep(20);
    }

    static Service service(Class<? extends Service> type) { ServiceController<? extends Service> c = running.get(type.getName()); return c == null ? null : c.get(); }

    private static void stop(String name) { ServiceController<? extends Service> c = running.remove(name); if (c != null) c.destroy(); }

    static void reset() { for (String name : new ArrayList<>(running.keySet())) stop(name); }

    static void until(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 15000; !done.getAsBoolean(); step())
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
    }
}
