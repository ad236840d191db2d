/*
 * Base of the Robolectric tests: each test starts MainActivity through Console.start, calls the
 * Sms plugin through its bridge with a Reply that records the answer, and polls Console.until
 * until the call finishes; after each test the services Console started are destroyed.
 */
package kr.syritor.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.telephony.SmsManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app started on a phone, and the web layer's calls through MainActivity's bridge. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    MainActivity a;
    Application app;

    static final class Reply implements PluginCall.Answer {
        /**
         * Volatile because the plugin may answer on another thread while the test thread polls
         * done.
         */
        volatile JSObject resolved; volatile String rejected; volatile boolean done;
        /**
         * done marks the answer even when the call resolves with null.
         */
        @Override public void send(JSObject r, String e) { resolved = r; rejected = e; done = true; }
    }

    @Before
    public void startApp() {
        a = Console.start();
        app = RuntimeEnvironment.getApplication();
        // The default SmsManager outlives a test: forget what it sent before.
        shadowOf(SmsManager.getDefault()).clearLastSentMultipartTextMessageParams();
        shadowOf(SmsManager.getDefault()).clearLastSentMultimediaMessageParams();
    }
    @After public void stopServices() { Console.reset(); }

    Reply call(String method, String json) throws Exception {
        Reply r = new Reply();
        a.getBridge().call("Sms", method, new PluginCall(new JSObject(json), r));
        return r;
    }

    JSObject answer(String method, String json) throws Exception {
        Reply r = call(method, json);
        Console.until(() -> r.done);
        // A rejection fails the test with its message.
        if (r.rejected != null) throw new AssertionError(r.rejected);
        return r.resolved;
    }

    String rejection(String method, String json) throws Exception {
        Reply r = call(method, json);
        Console.until(() -> r.done);
        // Null when the call resolved.
        return r.rejected;
    }

    void grant(String... permissions) { shadowOf(app).grantPermissions(permissions); }
}
