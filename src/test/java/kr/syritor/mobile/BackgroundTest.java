package kr.syritor.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telephony.SmsManager;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Calendar;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

import stubs.FirebaseRestServer;

/** Background sending: startService, its triggers, stopService, and the queue they drain. */
public class BackgroundTest extends AppTest {
    /**
     * The plugin's startService arguments; the FCM token is expected at users/u1/devices/d1.
     */
    static final String CREDENTIALS = "{\"projectId\":\"demo\",\"apiKey\":\"key\",\"uid\":\"u1\",\"idToken\":\"id1\",\"refreshToken\":\"rt1\",\"deviceId\":\"d1\"}";
    FirebaseRestServer rest;
    SharedPreferences prefs;

    @Before
    public void startFirebase() throws Exception {
        rest = new FirebaseRestServer();
        rest.signIn("id1", "rt1");
        prefs = SmsDrainer.prefs(app);
        prefs.edit().putString("firebaseHost", rest.url()).commit();
        grant(Manifest.permission.SEND_SMS);
    }

    @After public void stopFirebase() { rest.stop(); }

    void queue(String id, JSONObject fields) throws Exception { rest.put(Console.PROJECT, "users/u1/smsQueue/" + id, fields); }

    /**
     * Throws when the document or its status is missing, so call it only for documents already
     * queued.
     */
    String status(String id) { return rest.fields(Console.PROJECT, "users/u1/smsQueue/" + id).optJSONObject("status").optString("stringValue"); }

    ShadowAlarmManager alarms() { return shadowOf(app.getSystemService(AlarmManager.class)); }

    @Test
    public void startServiceSendsTheQueueInTheForeground() throws Exception {
        queue("m1", Console.pending("01011112222", "대기 문자"));
        answer("startService", CREDENTIALS);
        // Polled, because the drain runs on the service's own thread.
        Console.until(() -> "sent".equals(status("m1")));
        assertEquals("01011112222", shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getDestinationAddress());
        assertNotNull(shadowOf(Console.service(SmsSenderService.class)).getLastForegroundNotification());
        assertTrue(prefs.getBoolean("active", false));
        Calendar at = Calendar.getInstance();
        // The next alarm must fall on a full hour at most an hour ahead, as
        // SmsAlarmReceiver.schedule computes it: at 14:20 it is 15:00.
        at.setTimeInMillis(alarms().peekNextScheduledAlarm().getTriggerAtMs());
        assertEquals(0, at.get(Calendar.MINUTE));
        assertTrue(at.getTimeInMillis() - System.currentTimeMillis() <= 3600_000);
        assertEquals(2, app.getSystemService(JobScheduler.class).getAllPendingJobs().size());
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        // The token goes out from its own thread after the credentials are stored, so the test
        // waits for the device document.
        Console.until(() -> rest.fields(Console.PROJECT, "users/u1/devices/d1") != null);
        assertEquals(token, rest.fields(Console.PROJECT, "users/u1/devices/d1").getJSONObject("fcmToken").getString("stringValue"));
        // push returns true only when the app is subscribed to sms_u1.
        assertTrue(FirebaseMessaging.getInstance().push(app, "sms_u1"));
    }

    @Test
    public void startServiceRefusesWithoutSmsInTheManifest() throws Exception {
        // With no requested permissions the plugin resolves ok false and starts no service.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).requestedPermissions = new String[0];
        assertEquals("{\"ok\":false,\"reason\":\"sms-unavailable\"}", answer("startService", CREDENTIALS).toString());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void eachTriggerDrainsUntilStopServiceCancelsThem() throws Exception {
        answer("startService", CREDENTIALS);
        // settle lets the first start finish and reset destroys the service, so each send below
        // must come from its trigger alone.
        Console.settle();
        Console.reset();
        queue("push", Console.pending("010", "푸시"));
        assertTrue(FirebaseMessaging.getInstance().push(app, "sms_u1"));
        Console.until(() -> "sent".equals(status("push")));
        Console.reset();
        queue("alarm", Console.pending("010", "알람"));
        // The receiver starts the service and also sets the next alarm, which the assertion after
        // the send checks.
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        Console.until(() -> "sent".equals(status("alarm")));
        assertNotNull(alarms().peekNextScheduledAlarm());
        Console.reset();
        queue("job", Console.pending("010", "작업"));
        SmsWorker job = Robolectric.buildService(SmsWorker.class).create().get();
        // Returns true when it starts its drain thread; the null params are only passed on to
        // jobFinished.
        assertTrue(job.onStartJob(null));
        Console.until(() -> "sent".equals(status("job")));

        // From here on the service, alarms, jobs and active flag must be gone and every trigger
        // must do nothing.
        answer("stopService", "{\"uid\":\"u1\"}");
        Console.settle();
        assertNull(Console.service(SmsSenderService.class));
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertTrue(app.getSystemService(JobScheduler.class).getAllPendingJobs().isEmpty());
        assertFalse(prefs.getBoolean("active", true));
        queue("late", Console.pending("010", "늦음"));
        // False because the topic is no longer subscribed.
        assertFalse(FirebaseMessaging.getInstance().push(app, "sms_u1"));
        // With active false the receiver returns before starting the service or setting an alarm.
        new SmsAlarmReceiver().onReceive(app, new Intent());
        assertFalse(job.onStartJob(null));
        Console.settle();
        assertNull(Console.service(SmsSenderService.class));
        // Nothing drained the late message, so it is still pending.
        assertEquals("pending", status("late"));
    }

    @Test
    public void tokenAndTopic() throws Exception {
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), answer("getFcmToken", "{}").getString("token"));
        // Without a uid there is no topic, so ok is false.
        assertFalse(answer("subscribeSms", "{}").getBoolean("ok"));
        assertTrue(answer("subscribeSms", "{\"uid\":\"u2\"}").getBoolean("ok"));
        assertTrue(FirebaseMessaging.getInstance().push(app, "sms_u2"));
    }

    void signedIn() {
        // Stores the credentials directly, without webDeviceId, so drain can run on the test
        // thread with no service.
        prefs.edit().putString("projectId", Console.PROJECT).putString("uid", "u1").putString("apiKey", "key")
            .putString("idToken", "id1").putString("refreshToken", "rt1").commit();
    }

    @Test
    public void anExpiredIdTokenIsRefreshedOnceThenTheMessageSent() throws Exception {
        signedIn();
        // Trace: the list GET with id1 gets 401, refreshIdToken stores a new id token from rt1,
        // and the retry and the patch succeed.
        rest.expire("id1");
        queue("m1", Console.pending("010", "갱신"));
        SmsDrainer.drain(app);
        assertEquals("sent", status("m1"));
        assertNotEquals("id1", prefs.getString("idToken", ""));
    }

    @Test
    public void aFailedSendIsMarkedAndOtherStatusesAreLeftAlone() throws Exception {
        signedIn();
        // broken has no body: the send throws before anything goes out, so it gets status failed
        // and an error field, and no SMS is sent at all.
        queue("broken", new JSONObject().put("to", new JSONObject().put("stringValue", "010"))
            .put("status", new JSONObject().put("stringValue", "pending")));
        // done and gaveUp are not pending, so drain leaves them as they are.
        queue("done", Console.pending("010", "x").put("status", new JSONObject().put("stringValue", "sent")));
        queue("gaveUp", Console.pending("010", "x").put("status", new JSONObject().put("stringValue", "failed")));
        SmsDrainer.drain(app);
        assertEquals("failed", status("broken"));
        assertTrue(rest.fields(Console.PROJECT, "users/u1/smsQueue/broken").has("error"));
        assertEquals("sent", status("done"));
        assertEquals("failed", status("gaveUp"));
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams());
    }

    @Test
    public void theHotWindowIsExtendedNeverShortened() {
        // Trace: 60 s sets hotUntil to now+60 s, 1 s ends earlier and changes nothing, 120 s ends
        // later and moves it.
        SmsDrainer.extendHot(app, 60_000);
        long until = prefs.getLong("hotUntil", 0);
        SmsDrainer.extendHot(app, 1_000);
        assertEquals(until, prefs.getLong("hotUntil", 0));
        SmsDrainer.extendHot(app, 120_000);
        assertTrue(prefs.getLong("hotUntil", 0) > until);
    }
}
