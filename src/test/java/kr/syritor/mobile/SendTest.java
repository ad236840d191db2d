/*
 * Tests the send method and the SIM lookup behind it. A short body goes out through the SmsManager
 * multipart call. A long one goes first as a single MMS whose PDU is read back from its content
 * URI, and it falls back to the multipart call when the MMS fails. Each successful send raises the
 * sentCount preference by one, whichever path it took. A simSlot argument picks the SmsManager of
 * that slot's subscription id and leaves the default manager unused.
 */
package kr.syritor.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

/** Sending SMS now, and the SIM lookup it picks the SmsManager from. */
public class SendTest extends AppTest {
    /**
     * Thirty copies of a five-character string make a 150-character body, long enough that the
     * multipart fallback splits it into more than one part.
     */
    static final String LONG = "긴 문자 ".repeat(30);
    /**
     * This is the default manager; a send with a SIM slot goes to another one, so this shadow
     * stays empty then.
     */
    final ShadowSmsManager sms = shadowOf(SmsManager.getDefault());

    int sentCount() { return SmsDrainer.prefs(app).getInt("sentCount", 0); }

    @Test
    public void shortBodyGoesThroughTheDividerAndIsCounted() throws Exception {
        grant(Manifest.permission.SEND_SMS);
        // A short body still goes through the multipart call, as a single part holding the whole
        // text.
        assertTrue(answer("send", "{\"to\":\"01012345678\",\"body\":\"안녕\"}").getBoolean("success"));
        assertEquals("01012345678", sms.getLastSentMultipartTextMessageParams().getDestinationAddress());
        assertEquals(Arrays.asList("안녕"), sms.getLastSentMultipartTextMessageParams().getParts());
        assertEquals(1, sentCount());
    }

    /** Starts a long send and returns it once the MMS is handed over, after reading its PDU back. */
    Reply sendLong() throws Exception {
        grant(Manifest.permission.SEND_SMS);
        Reply r = call("send", "{\"to\":\"01098765432\",\"body\":\"" + LONG + "\"}");
        // The MMS is handed over after call returns, so the test waits for its params instead of
        // checking at once.
        Console.until(() -> sms.getLastSentMultimediaMessageParams() != null);
        try (InputStream in = app.getContentResolver().openInputStream(sms.getLastSentMultimediaMessageParams().getContentUri())) {
            String pdu = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // Read as UTF-8, the PDU must carry the recipient as address/TYPE=PLMN followed by a
            // NUL byte, and must end with the body itself.
            assertTrue(pdu.contains("01098765432/TYPE=PLMN\0"));
            assertTrue(pdu.endsWith(LONG));
        }
        return r;
    }

    @Test
    public void longBodyGoesAsOneMms() throws Exception {
        Reply r = sendLong();
        // Firing the sent intent with RESULT_OK plays the success report, and the reply is done
        // only after that.
        sms.getLastSentMultimediaMessageParams().getSentIntent().send(Activity.RESULT_OK);
        Console.until(() -> r.done);
        assertTrue(r.resolved.getBoolean("success"));
        // A successful MMS sends no SMS and counts once.
        assertNull(sms.getLastSentMultipartTextMessageParams());
        assertEquals(1, sentCount());
    }

    @Test
    public void longBodyFallsBackToTheDividerOnAnMmsError() throws Exception {
        Reply r = sendLong();
        // An MMS error makes the plugin resend through the multipart call, which splits the body
        // into several parts. The reply still succeeds, and the count rises by one, not two.
        sms.getLastSentMultimediaMessageParams().getSentIntent().send(SmsManager.MMS_ERROR_UNSPECIFIED);
        Console.until(() -> r.done);
        assertTrue(r.resolved.getBoolean("success"));
        assertTrue(sms.getLastSentMultipartTextMessageParams().getParts().size() > 1);
        assertEquals(1, sentCount());
    }

    @Test
    public void sendRejectsWithoutBodyPermissionOrManifest() throws Exception {
        // The checks run in order: a missing body is reported first, then a missing grant, and
        // only then a manifest that does not request the permission, even once it is granted.
        assertEquals("to/body 가 필요합니다.", rejection("send", "{\"to\":\"010\"}"));
        assertEquals("SMS 권한이 없습니다. 권한을 허용하세요.", rejection("send", "{\"to\":\"010\",\"body\":\"x\"}"));
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).requestedPermissions = new String[0];
        grant(Manifest.permission.SEND_SMS);
        assertEquals("이 앱 버전은 문자 발송을 지원하지 않습니다.", rejection("send", "{\"to\":\"010\",\"body\":\"x\"}"));
        // None of the rejected sends reached the default manager.
        assertNull(sms.getLastSentMultipartTextMessageParams());
    }

    @Test
    public void simSlotPicksThatSimAndTheSimsAreListedOnceGranted() throws Exception {
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
            SubscriptionInfoBuilder.newBuilder().setId(11).setSimSlotIndex(0).setDisplayName("SIM 1").buildSubscriptionInfo(),
            SubscriptionInfoBuilder.newBuilder().setId(12).setSimSlotIndex(1).setDisplayName("SIM 2").buildSubscriptionInfo());
        // Without the permission the SIMs are not listed at all.
        assertEquals("{\"granted\":false,\"sims\":[]}", answer("getSimInfo", "{}").toString());
        Reply r = call("requestSimPermission", "{}");
        Console.answerDialog(a, true);
        assertTrue(r.resolved.getBoolean("granted"));
        JSONObject second = answer("getSimInfo", "{}").getJSONArray("sims").getJSONObject(1);
        assertEquals(1, second.getInt("slot"));
        assertEquals("SIM 2", second.getString("displayName"));
        grant(Manifest.permission.SEND_SMS);
        // Slot 1 maps to subscription 12, so the message goes out through that subscription's
        // manager and the default one stays unused.
        answer("send", "{\"to\":\"010\",\"body\":\"x\",\"simSlot\":1}");
        assertEquals("010", shadowOf(SmsManager.getSmsManagerForSubscriptionId(12)).getLastSentMultipartTextMessageParams().getDestinationAddress());
        assertNull(sms.getLastSentMultipartTextMessageParams());
        // Once granted, requestSimPermission answers at once through answer, and its reply carries
        // no sims list.
        assertFalse(answer("requestSimPermission", "{}").has("sims"));
    }
}
