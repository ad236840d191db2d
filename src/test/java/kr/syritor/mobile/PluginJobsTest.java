/*
 * Drives the plugin's foreground methods by name with JSON arguments. Each test checks both the
 * JSON a method answers and its effect on Android, read back through Robolectric shadows: content
 * resolver inserts, the text-to-speech shadow, package and power managers, started activities and
 * window attributes. Methods that finish at once are read from the result of answer. Methods that
 * wait on a later event, such as speech recognition or a permission dialog, go through call, and
 * their Reply is read only after Console delivers that event. Where the effect lands after the
 * answer, Console.settle runs before the check.
 */
package kr.syritor.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.provider.MediaStore;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowTextToSpeech;

/** The foreground jobs of the plugin, through MainActivity's bridge. */
public class PluginJobsTest extends AppTest {
    @Test
    public void saveFileWritesTheCleanedNameToDownloads() throws Exception {
        // The plugin's first insert is expected to come back as row 1 of Downloads, so registering
        // a stream for that URI captures the bytes it writes.
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        shadowOf(a.getContentResolver()).registerOutputStream(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1), saved);
        // Each slash, colon and question mark in the name becomes an underscore, so a/b:c?.csv is
        // saved as a_b_c_.csv. With base64 true the text is decoded before writing, and the file
        // must hold hi.
        JSONObject r = answer("saveFile", "{\"name\":\"a/b:c?.csv\",\"text\":\"aGk=\",\"base64\":true}");
        assertEquals("{\"ok\":true,\"name\":\"a_b_c_.csv\"}", r.toString());
        assertEquals("hi", saved.toString("UTF-8"));
        // The first insert's values carry the relative path Download, which places the file in the
        // Downloads folder.
        assertEquals("Download", shadowOf(a.getContentResolver()).getInsertStatements().get(0).getContentValues().getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        // With no name the call still answers normally, with ok false and an error field, rather
        // than being rejected.
        r = answer("saveFile", "{\"text\":\"a\",\"base64\":true}");
        assertFalse(r.getBoolean("ok"));
        assertTrue(r.has("error"));
    }

    @Test
    public void voiceAnswersTheAlternativesOrWhyNot() throws Exception {
        // The reply is taken before the recognizer result arrives, so each check reads resolved
        // only after Console.recognize.
        Reply r = call("voice", "{}");
        Console.recognize(a, Activity.RESULT_OK, "홍길동", "홍 길동");
        assertEquals("[\"홍길동\",\"홍 길동\"]", r.resolved.getJSONArray("alts").toString());
        r = call("voice", "{}");
        Console.recognize(a, Activity.RESULT_CANCELED);
        assertEquals("cancel", r.resolved.getString("error"));
        r = call("voice", "{}");
        // A result code that is neither OK nor cancelled, 5 here, answers none instead of cancel.
        Console.recognize(a, 5);
        assertEquals("none", r.resolved.getString("error"));
    }

    @Test
    public void capabilitiesFollowTheManifest() throws Exception {
        assertTrue(answer("getCapabilities", "{}").getBoolean("sms"));
        // Emptying the package's requested permissions turns sms false, so the flag follows the
        // declared permissions rather than a grant.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).requestedPermissions = new String[0];
        assertFalse(answer("getCapabilities", "{}").getBoolean("sms"));
    }

    @Test
    public void speakWaitsForTheEngineOnceThenSpeaksAtOnce() throws Exception {
        Voice soft = new Voice("ko-soft", Locale.KOREAN, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, Collections.emptySet());
        ShadowTextToSpeech.addVoice(soft);
        // Empty text answers an empty object and creates no engine, as the null last instance
        // shows.
        assertEquals("{}", answer("speak", "{\"text\":\"\"}").toString());
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // Both texts arrive before the engine has started. Nothing is spoken until onInit, and
        // then only the later text is, so a pending text is replaced rather than queued.
        answer("speak", "{\"text\":\"하나\"}");
        answer("speak", "{\"text\":\"둘\"}");
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertNull(tts.getLastSpokenText());
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        Console.settle();
        assertEquals(Collections.singletonList("둘"), tts.getSpokenTextList());
        // Once the engine is up, a new text is spoken after settling with no second init, and the
        // voice named ko-soft is set on the engine.
        answer("speak", "{\"text\":\"셋\",\"voice\":\"ko-soft\",\"rate\":1}");
        Console.settle();
        assertEquals("셋", tts.getLastSpokenText());
        assertEquals(soft, tts.getCurrentVoice());
    }

    @Test
    public void speakFallsBackWhenTheEngineNeverStarts() throws Exception {
        // onInit is never called here, yet after settling the text is still spoken, so speaking
        // does not wait forever for the engine.
        answer("speak", "{\"text\":\"하나\"}");
        Console.settle();
        assertEquals("하나", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
    }

    @Test
    public void listVoicesKeepsInstalledKoreanVoicesBestFirst() throws Exception {
        // Both Korean voices are kept although one uses Locale.KOREA and the other Locale.KOREAN,
        // so matching goes by language. Quality 500 sorts before 300, even though ko-500 needs the
        // network.
        ShadowTextToSpeech.addVoice(new Voice("ko-300", Locale.KOREA, 300, 300, false, Collections.emptySet()));
        ShadowTextToSpeech.addVoice(new Voice("ko-500", Locale.KOREAN, 500, 300, true, Collections.emptySet()));
        // en-500 is dropped for its language and ko-later for its notInstalled feature, which
        // leaves exactly two voices.
        ShadowTextToSpeech.addVoice(new Voice("en-500", Locale.US, 500, 300, false, Collections.emptySet()));
        ShadowTextToSpeech.addVoice(new Voice("ko-later", Locale.KOREAN, 500, 300, false, Collections.singleton("notInstalled")));
        JSONObject r = answer("listVoices", "{}");
        assertEquals("ko-500", r.getJSONArray("voices").getJSONObject(0).getString("name"));
        assertEquals("ko-300", r.getJSONArray("voices").getJSONObject(1).getString("name"));
        assertEquals(2, r.getJSONArray("voices").length());
        // koOk turns true once Korean is reported available; mediaVolumeMax is only checked to be
        // present.
        ShadowTextToSpeech.addLanguageAvailability(Locale.KOREAN);
        r = answer("ttsAvailable", "{}");
        assertTrue(r.getBoolean("koOk"));
        assertTrue(r.has("mediaVolumeMax"));
    }

    @Test
    public void smsPermissionDialogAnswersThroughTheCallback() throws Exception {
        assertFalse(answer("checkPermission", "{}").getBoolean("granted"));
        // The request waits on the dialog, so the reply is read after Console.answerDialog. A
        // denial answers granted false; after an allow, checkPermission reports true as well.
        Reply r = call("requestPermission", "{}");
        Console.answerDialog(a, false);
        assertFalse(r.resolved.getBoolean("granted"));
        r = call("requestPermission", "{}");
        Console.answerDialog(a, true);
        assertTrue(r.resolved.getBoolean("granted"));
        assertTrue(answer("checkPermission", "{}").getBoolean("granted"));
    }

    @Test
    public void batteryAndAlarmAnswersOpenTheRightScreens() throws Exception {
        assertFalse(answer("getBatteryStatus", "{}").getBoolean("ignoring"));
        assertTrue(answer("ignoreBatteryOptimizations", "{}").getBoolean("requested"));
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(a).getNextStartedActivity().getAction());
        shadowOf(app.getSystemService(android.os.PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        // Once the power manager reports the app as ignoring, nothing is requested and no screen
        // opens; otherwise the loop below would read that activity first and fail.
        assertEquals("{\"alreadyIgnoring\":true,\"requested\":false}", answer("ignoreBatteryOptimizations", "{}").toString());
        assertEquals("{\"granted\":false,\"needed\":true}", answer("exactAlarmStatus", "{}").toString());
        // Method names and the actions they must start alternate, so the loop steps by two and
        // pairs screens[i] with screens[i + 1].
        String[] screens = { "openExactAlarmSettings", Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, "openAppSettings", Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            "openTtsSettings", "com.android.settings.TTS_SETTINGS", "openBatterySettings", Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS };
        for (int i = 0; i < screens.length; i += 2) {
            answer(screens[i], "{}");
            assertEquals(screens[i + 1], shadowOf(a).getNextStartedActivity().getAction());
        }
    }

    @Test
    public void windowFlagsBrightnessAndExit() throws Exception {
        answer("setKeepScreenOn", "{\"on\":true}");
        Console.settle();
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // Dim level 3 gives full brightness 1.0, and level 0 gives 0.01 rather than 0.
        answer("setDim", "{\"on\":true,\"level\":3}");
        Console.settle();
        assertEquals(1.0f, a.getWindow().getAttributes().screenBrightness, 0);
        answer("setDim", "{\"on\":true,\"level\":0}");
        Console.settle();
        assertEquals(0.01f, a.getWindow().getAttributes().screenBrightness, 0);
        // With no arguments dimming is off and the override is cleared to
        // BRIGHTNESS_OVERRIDE_NONE.
        answer("setDim", "{}");
        Console.settle();
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, a.getWindow().getAttributes().screenBrightness, 0);
        answer("exitApp", "{}");
        Console.settle();
        assertTrue(a.isFinishing());
    }
}
