/*
 * Exposes the Android plugin "Sms" that the web layer calls to save files to Downloads, run speech
 * recognition, speak through a shared TextToSpeech engine, check and request SMS and phone
 * permissions, send SMS, and start or stop background sending with its alarm, workers and FCM
 * topic. Most methods resolve an object carrying ok, granted or error instead of rejecting.
 * smsCapable gates the SMS, SIM, service and battery paths, so builds whose manifest lacks
 * SEND_SMS get negative answers. The TTS methods share one engine, a ready flag and one pending
 * utterance, so the first speak may have to wait for the engine to start.
 */
package kr.syritor.mobile;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.util.Base64;
import android.view.WindowManager;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Two permission aliases are declared: "sms" covers SEND_SMS for send, checkPermission and
 * requestPermission, and "phone" covers READ_PHONE_STATE for the SIM lookup. getPermissionState
 * and requestPermissionForAlias look these up by alias string, so renaming one here breaks those
 * lookups.
 */
@CapacitorPlugin(
    name = "Sms",
    permissions = {
        @Permission(alias = "sms",   strings = { Manifest.permission.SEND_SMS }),
        @Permission(alias = "phone", strings = { Manifest.permission.READ_PHONE_STATE })
    }
)
public class SmsPlugin extends Plugin {

    // 매니페스트에 SEND_SMS 권한이 선언돼 있는지 확인 (SMS 미지원 빌드 판별).
    private boolean smsCapable() {
        // Reads the app's own requested permission list, not runtime grants, so the answer depends
        // only on what the manifest declares. Any lookup failure, or a null list, yields false.
        try { android.content.pm.PackageInfo pi = getContext().getPackageManager()
            .getPackageInfo(getContext().getPackageName(), android.content.pm.PackageManager.GET_PERMISSIONS);
          if (pi.requestedPermissions != null) { for (String p : pi.requestedPermissions) { if ("android.permission.SEND_SMS".equals(p)) return true; } }
        } catch(Exception e) {} return false; }

    // ===== 기기 파일 저장 (CSV 등) =====
    @PluginMethod
    public void saveFile(PluginCall call) {
        // Missing arguments fall back to defaults, so a call with no arguments writes an empty
        // "syritor.csv" as text/csv.
        String name = call.getString("name", "syritor.csv");
        String text = call.getString("text", "");
        String mime = call.getString("mime", "text/csv");
        // Characters not allowed in file names are replaced one by one, so "a/b:c.csv" becomes
        // "a_b_c.csv". The cleaned name is the one that is saved and returned.
        String safe = name.replaceAll("[\\\\/:*?\"<>|]", "_");
        JSObject r = new JSObject();
        try {
            byte[] data;
            // With base64 true, the text is decoded into raw bytes, which lets binary files pass
            // through the string bridge. Malformed Base64 throws and ends in the error branch.
            if (Boolean.TRUE.equals(call.getBoolean("base64", false))) data = Base64.decode(text, Base64.DEFAULT);
            else data = text.getBytes("UTF-8");
            // From API 29 the file is inserted through MediaStore into the shared Downloads
            // collection, so no direct file path or storage permission is involved.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues cv = new ContentValues();
                cv.put(MediaStore.MediaColumns.DISPLAY_NAME, safe);
                cv.put(MediaStore.MediaColumns.MIME_TYPE, mime);
                cv.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
                Uri uri = getContext().getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
                if (uri == null) throw new Exception("저장 위치를 만들지 못했습니다.");
                try (OutputStream os = getContext().getContentResolver().openOutputStream(uri)) { os.write(data); }
                catch (Exception e) { getContext().getContentResolver().delete(uri, null, null); throw e; }
            } else {
                // Below API 29 the file is written straight into the public Downloads folder,
                // which needs storage write access. Any failure there throws and is reported as ok
                // false.
                File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                if (!dir.exists()) dir.mkdirs();
                File f = new File(dir, safe);
                try (FileOutputStream os = new FileOutputStream(f)) { os.write(data); } catch (Exception e) { f.delete(); throw e; }
            }
            r.put("ok", true); r.put("name", safe);
        } catch (Exception e) {
            // String.valueOf turns a null exception message into "null", so the error field is
            // always a string.
            r.put("ok", false); r.put("error", String.valueOf(e.getMessage()));
        }
        // Both branches end here, so the call is resolved and never rejected; callers must check
        // the ok field.
        call.resolve(r);
    }

    // ===== 음성 인식 (ACTION_RECOGNIZE_SPEECH) =====
    @PluginMethod
    public void voice(PluginCall call) {
        try {
            Intent it = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            it.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            it.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ko-KR");          // 한국어 고정(기기 언어 무관)
            it.putExtra(RecognizerIntent.EXTRA_PROMPT, "학생 이름을 말해 주세요");
            it.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
            // The result arrives in voiceResult, which Capacitor finds by this method name. If no
            // activity handles the intent, the start throws and the catch answers "unsupported".
            startActivityForResult(call, it, "voiceResult");
        } catch (Exception e) {
            // 음성 인식 앱 없음 → unsupported 응답
            JSObject r2 = new JSObject(); r2.put("ok", false); r2.put("error", "unsupported");
            call.resolve(r2);
        }
    }
    // startActivityForResult 콜백.
    @ActivityCallback
    private void voiceResult(PluginCall call, ActivityResult result) {
        // With no saved call there is nothing to answer, so the recognition result is dropped.
        if (call == null) return;
        JSObject out = new JSObject();
        try {
            // Only on RESULT_OK are the recognizer alternatives read, up to the
            // five requested, in the order the recognizer gives them.
            if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                ArrayList<String> res = result.getData().getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                JSONArray alts = new JSONArray();
                if (res != null) for (String s : res) alts.put(s);
                if (alts.length() > 0) { out.put("ok", true); out.put("alts", alts); }
                else { out.put("ok", false); out.put("error", "none"); }
            } else {
                // RESULT_CANCELED maps to "cancel". Any other non-OK code, or an
                // OK result without data, maps to "none".
                out.put("ok", false); out.put("error", result.getResultCode() == Activity.RESULT_CANCELED ? "cancel" : "none");
            }
        } catch (Exception e) { out.put("ok", false); out.put("error", "none"); }
        call.resolve(out);
    }

    // 이 앱 빌드가 SMS 발송을 지원하는지 반환.
    @PluginMethod
    public void getCapabilities(PluginCall call) {
        JSObject ret = new JSObject();
        // Reports only whether the manifest declares SEND_SMS, not whether the user has granted
        // it.
        ret.put("sms", smsCapable());
        call.resolve(ret);
    }

    // ===== Native TTS =====
    // 앱 소유 TTS 엔진을 직접 구동.
    private TextToSpeech _tts;
    // Set to true only inside the engine's init listener after a SUCCESS status. speak and
    // listVoices use it to choose between running at once and waiting.
    private boolean _ttsReady = false;
    // Holds at most one utterance queued before the engine is ready. A later speak that arrives
    // before readiness replaces it, so only the newest text is spoken.
    private Runnable _pendingSpeak = null;

    // Creates the engine once and reuses it for the plugin's lifetime. A failed init status leaves
    // _tts set but _ttsReady false, so later calls skip creation and depend on the delayed
    // fallbacks.
    private void ensureTts() {
        if (_tts != null) return;
        try {
            // Korean is set on success, but a failure to set it is ignored, so the engine may keep
            // its default language.
            _tts = new TextToSpeech(getContext(), status -> {
                if (status == TextToSpeech.SUCCESS) {
                    try { _tts.setLanguage(Locale.KOREAN); } catch (Exception e) {}
                    _ttsReady = true;
                    // 대기 중이던 첫 발화 실행
                    final Runnable p = _pendingSpeak; _pendingSpeak = null;
                    // The pending field is cleared before running, so the delayed fallback in
                    // speak later finds null and the text is spoken once. If posting to the main
                    // thread fails, the runnable runs on the listener's thread instead.
                    if (p != null) { try { getBridge().executeOnMainThread(p); } catch (Exception e) { try { p.run(); } catch (Exception e2) {} } }
                }
            });
        } catch (Exception e) {}
    }

    // The host calls this when its activity is destroyed; the engine's service binding goes with it.
    @Override
    protected void handleOnDestroy() { if (_tts != null) _tts.shutdown(); _tts = null; _ttsReady = false; }

    @PluginMethod
    public void speak(PluginCall call) {
        final String text = call.getString("text", "");
        final double rate = call.getDouble("rate", 1.0);
        final double pitch = call.getDouble("pitch", 1.0);
        final String voiceName = call.getString("voice", "");
        // Empty or absent text resolves at once without creating the engine.
        if (text == null || text.isEmpty()) { call.resolve(); return; }
        ensureTts();
        // TTS 호출은 메인스레드에서 실행
        final Runnable run = () -> {
            try {
                // _tts is still null when construction threw; speaking is then skipped silently.
                if (_tts == null) return;
                _tts.setLanguage(Locale.KOREAN);
                // 사용자 선택 음성(이름 매칭). 없으면 현재 음성 유지
                if (voiceName != null && !voiceName.isEmpty()) {
                    try {
                        java.util.Set<android.speech.tts.Voice> vs = _tts.getVoices();
                        if (vs != null) for (android.speech.tts.Voice v : vs) {
                            // Voices are matched by exact name, as listVoices returns them. An
                            // unknown name leaves the current voice in place.
                            if (voiceName.equals(v.getName())) { _tts.setVoice(v); break; }
                        }
                    } catch (Exception e) {}
                }
                // Rate and pitch are passed through unchecked; 1.0 is the normal speed and pitch
                // in the TextToSpeech API.
                _tts.setSpeechRate((float) rate);
                _tts.setPitch((float) pitch);
                // QUEUE_FLUSH drops anything still being spoken, so each speak interrupts the
                // last. Every utterance shares the same fixed id.
                _tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "syritor-greet");
            } catch (Exception e) {}
        };
        if (_ttsReady) {
            // 이미 초기화됨 → 즉시 실행
            getBridge().executeOnMainThread(run);
        } else {
            // 첫 발화: 엔진 초기화 콜백이 실행하도록 대기.
            _pendingSpeak = run;
            // 안전장치: 1.2초 뒤에도 대기 중이면 한 번 시도
            getBridge().getWebView().postDelayed(() -> {
                // Runs 1.2 s later only if the init listener has not yet taken the pending
                // utterance. Whichever path reads the field first clears it. This path runs even
                // when the engine never became ready; the speak calls may then fail, and the
                // errors are swallowed.
                final Runnable p = _pendingSpeak; _pendingSpeak = null;
                if (p != null) { try { getBridge().executeOnMainThread(p); } catch (Exception e) {} }
            }, 1200);
        }
        // Resolves as soon as speech is scheduled, before initialisation finishes or any audio
        // plays, so the result says nothing about whether speech happened.
        call.resolve();
    }

    // 이 기기 TTS 엔진의 한국어 음성 나열(이름/로케일/품질).
    @PluginMethod
    public void listVoices(PluginCall call) {
        ensureTts();
        final Runnable run = () -> {
            JSObject r = new JSObject();
            JSONArray arr = new JSONArray();
            try {
                if (_tts != null) {
                    java.util.Set<android.speech.tts.Voice> vs = _tts.getVoices();
                    // ko 음성만 골라 품질순 정렬해 반환
                    java.util.ArrayList<android.speech.tts.Voice> list = new java.util.ArrayList<>();
                    if (vs != null) for (android.speech.tts.Voice v : vs) {
                        // Only voices whose locale language is "ko" (case-insensitive) are kept,
                        // so ko_KR and other Korean variants all pass.
                        if (v.getLocale() != null && "ko".equalsIgnoreCase(v.getLocale().getLanguage())) {
                            // notInstalled(미다운로드) 음성 제외
                            try { if (v.getFeatures() != null && v.getFeatures().contains("notInstalled")) continue; } catch (Exception e) {}
                            list.add(v);
                        }
                    }
                    // Sorts by quality, highest first: with qualities 300 and 500, the 500 voice
                    // comes first. Voice quality constants are small, so the subtraction cannot
                    // overflow.
                    java.util.Collections.sort(list, (a,b) -> b.getQuality() - a.getQuality());
                    for (android.speech.tts.Voice v : list) {
                        JSONObject o = new JSONObject();
                        o.put("name", v.getName());
                        o.put("locale", v.getLocale().toString());
                        o.put("quality", v.getQuality());          // 높을수록 좋음
                        o.put("network", v.isNetworkConnectionRequired());
                        arr.put(o);
                    }
                    // The default engine's package name is added when available; a failure simply
                    // leaves the field out.
                    try { r.put("engine", String.valueOf(_tts.getDefaultEngine())); } catch (Exception e) {}
                }
            } catch (Exception e) { r.put("error", String.valueOf(e.getMessage())); }
            // voices is always present. It is empty when the engine is missing or not yet loaded,
            // and error is also set if listing threw partway.
            r.put("voices", arr);
            call.resolve(r);
        };
        // Without a ready engine the listing is delayed 900 ms and then runs whatever the state
        // is. A slow engine therefore yields an empty list rather than a longer wait.
        if (_ttsReady) getBridge().executeOnMainThread(run);
        else getBridge().getWebView().postDelayed(() -> { try { getBridge().executeOnMainThread(run); } catch (Exception e) { run.run(); } }, 900);
    }

    // ===== 진단: TTS 가용성 실측 =====
    @PluginMethod
    public void ttsAvailable(PluginCall call) {
        ensureTts();
        final JSObject r = new JSObject();
        // Waits 800 ms so a freshly created engine has a chance to initialise before it is probed;
        // the report reflects the state at that moment.
        getBridge().getWebView().postDelayed(() -> {
            try {
                r.put("ttsReady", _ttsReady);
                boolean koOk = false;
                if (_tts == null) {
                    r.put("koOk", false);
                    r.put("error", "TTS 엔진 생성 실패");
                } else {
                    // -99 marks that isLanguageAvailable threw. It is distinct from the API's own
                    // negative results, such as LANG_MISSING_DATA (-1) and LANG_NOT_SUPPORTED
                    // (-2).
                    int avail = -99;
                    try { avail = _tts.isLanguageAvailable(Locale.KOREAN); } catch (Exception e) {}
                    r.put("koLangResult", avail);
                    // LANG_AVAILABLE is 0 and the country and variant levels are higher, so any
                    // non-negative result counts as Korean support.
                    koOk = (avail >= TextToSpeech.LANG_AVAILABLE);
                    r.put("koOk", koOk);
                    try { _tts.getDefaultEngine(); } catch (Exception ex) {}
                    try { r.put("defaultEngine", String.valueOf(_tts.getDefaultEngine())); } catch (Exception ex) {}
                    try { r.put("speaking", _tts.isSpeaking()); } catch (Exception ex) {}
                }
            } catch (Exception ex) { r.put("error", ex.getMessage()); call.resolve(r); return; }
            try {
                // Media volume and its maximum are added so a muted device can be told apart from
                // a failing engine. A failure here leaves them out, but the call still resolves.
                android.media.AudioManager am = (android.media.AudioManager) getContext().getSystemService(android.content.Context.AUDIO_SERVICE);
                r.put("mediaVolume", am.getStreamVolume(android.media.AudioManager.STREAM_MUSIC));
                r.put("mediaVolumeMax", am.getStreamMaxVolume(android.media.AudioManager.STREAM_MUSIC));
            } catch (Exception ex) {}
            call.resolve(r);
        }, 800);
    }

    // ===== 브릿지 폰 정보 =====
    // SIM 정보는 READ_PHONE_STATE 권한이 있을 때만 조회 (없으면 빈 배열).
    @PluginMethod
    public void getSimInfo(PluginCall call) {
        JSObject r = new JSObject();
        // Phone permission is consulted only when the build can send SMS, so non-SMS builds always
        // report granted false and an empty list.
        boolean granted = smsCapable() && getPermissionState("phone").toString().equals("granted");
        r.put("granted", granted);
        try {
            // The SmsDrainer result is rebuilt through its string form into an org.json array. Any
            // failure produces an empty sims array instead of an error.
            org.json.JSONArray arr = new org.json.JSONArray(granted ? SmsDrainer.simArray(getContext()).toString() : "[]");
            r.put("sims", arr);
        } catch (Exception e) { r.put("sims", new org.json.JSONArray()); }
        call.resolve(r);
    }

    // phone 권한 명시 요청 (시스템 권한창).
    @PluginMethod
    public void requestSimPermission(PluginCall call) {
        // Non-SMS builds answer granted false without a dialog, and an existing grant answers true
        // without one.
        if (!smsCapable()) { JSObject r0 = new JSObject(); r0.put("granted", false); call.resolve(r0); return; }
        if (getPermissionState("phone").toString().equals("granted")) {
            JSObject r0 = new JSObject(); r0.put("granted", true); call.resolve(r0); return;
        }
        // simPermCallback, named here, receives the same call after the user answers the system
        // dialog.
        requestPermissionForAlias("phone", call, "simPermCallback");
    }
    @com.getcapacitor.annotation.PermissionCallback
    private void simPermCallback(PluginCall call) {
        JSObject r0 = new JSObject();
        // Re-reads the state after the dialog, so both denial and dismissal report false.
        r0.put("granted", getPermissionState("phone").toString().equals("granted"));
        call.resolve(r0);
    }

    // ===== 문자 발송 권한 =====
    @PluginMethod
    public void checkPermission(PluginCall call) {
        JSObject r = new JSObject();
        // Only reads the state; requestPermission is the path that shows the dialog.
        r.put("granted", getPermissionState("sms").toString().equals("granted"));
        call.resolve(r);
    }

    @PluginMethod
    public void requestPermission(PluginCall call) {
        requestPermissionForAlias("sms", call, "permCallback");
    }

    @com.getcapacitor.annotation.PermissionCallback
    private void permCallback(PluginCall call) {
        JSObject r = new JSObject();
        r.put("granted", getPermissionState("sms").toString().equals("granted"));
        call.resolve(r);
    }

    // ===== FCM 백그라운드 발송 제어 =====
    @PluginMethod
    public void startService(PluginCall call) {
        // SMS 미지원 기기: 서비스 미가동.
        if (!smsCapable()) { JSObject r0 = new JSObject(); r0.put("ok", false); r0.put("reason", "sms-unavailable"); call.resolve(r0); return; }
        // Absent arguments become empty strings, and these are still forwarded as extras.
        String projectId = call.getString("projectId", "");
        String apiKey = call.getString("apiKey", "");
        String uid = call.getString("uid", "");
        String refreshToken = call.getString("refreshToken", "");
        String idToken = call.getString("idToken", "");
        String deviceId = call.getString("deviceId", "");
        // 사용자 중지 플래그 해제 (stopService에서 true 세팅).
        SmsSenderService.stoppedByUser = false;
        // The credentials and the web device id travel to SmsSenderService as intent extras. The
        // id is stored under the key webDeviceId, not deviceId.
        Intent i = new Intent(getContext(), SmsSenderService.class);
        i.putExtra("projectId", projectId);
        i.putExtra("apiKey", apiKey);
        i.putExtra("uid", uid);
        i.putExtra("refreshToken", refreshToken);
        i.putExtra("idToken", idToken);
        i.putExtra("webDeviceId", deviceId);
        // From Android 8, a service started this way must be started as a foreground service and
        // must then call startForeground promptly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getContext().startForegroundService(i);
        } else {
            getContext().startService(i);
        }
        // HOT 상태 15분 연장
        SmsDrainer.extendHot(getContext(), 15L * 60 * 1000);
        // FCM 토큰 갱신
        SmsDrainer.refreshFcmToken(getContext());
        // 정시 알람 + 워커 예약
        SmsAlarmReceiver.schedule(getContext());
        // A one-off worker run and a periodic one are queued after the alarm is scheduled, giving
        // several independent triggers for the sending work.
        SmsWorker.enqueueOnce(getContext());
        SmsWorker.enqueuePeriodicIfNeeded(getContext());
        // FCM 토픽 구독
        if (uid != null && !uid.isEmpty()) {
            // The topic name "sms_" + uid must match the one used by stopService and subscribeSms.
            // Subscription failures are ignored, and the call still resolves.
            try { FirebaseMessaging.getInstance().subscribeToTopic("sms_" + uid); } catch (Exception e) {}
        }
        call.resolve();
    }

    // 현재 FCM 토큰 반환
    @PluginMethod
    public void getFcmToken(PluginCall call) {
        try {
            // The token arrives asynchronously, and the call is resolved from the listener. A
            // failure returns an empty token plus an error text, never a rejection.
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                JSObject r = new JSObject();
                if (task.isSuccessful() && task.getResult() != null) {
                    r.put("token", task.getResult());
                } else {
                    r.put("token", "");
                    r.put("error", task.getException() != null ? task.getException().getMessage() : "no token");
                }
                call.resolve(r);
            });
        } catch (Exception e) {
            JSObject r = new JSObject();
            r.put("token", "");
            r.put("error", e.getMessage());
            call.resolve(r);
        }
    }

    // FCM 토픽 구독 전용.
    @PluginMethod
    public void subscribeSms(PluginCall call) {
        // SMS 미지원 기기: 토픽 구독 안 함.
        if (!smsCapable()) { JSObject r0 = new JSObject(); r0.put("ok", false); call.resolve(r0); return; }
        String uid = call.getString("uid", "");
        JSObject r = new JSObject();
        // A missing uid would produce the bare "sms_" topic, so it is refused with ok false.
        if (uid == null || uid.isEmpty()) { r.put("ok", false); call.resolve(r); return; }
        try {
            // ok true means the subscription was requested, not that it completed; the listener
            // ignores the outcome.
            FirebaseMessaging.getInstance().subscribeToTopic("sms_" + uid).addOnCompleteListener(t -> {});
            r.put("ok", true);
        } catch (Exception e) { r.put("ok", false); r.put("error", e.getMessage()); }
        call.resolve(r);
    }

    @PluginMethod
    public void stopService(PluginCall call) {
        // 명시적 중지: 사용자 중지 플래그 세팅 후 서비스 정지
        SmsSenderService.stoppedByUser = true;
        getContext().stopService(new Intent(getContext(), SmsSenderService.class));
        // 정시 알람 + 워커 해제
        SmsAlarmReceiver.cancel(getContext());
        // Removes the alarm and the queued and periodic workers that startService scheduled.
        SmsWorker.cancelAll(getContext());
        // 활성 상태 해제
        try { getContext().getSharedPreferences("syritor_sms_prefs", android.content.Context.MODE_PRIVATE)
                .edit().putBoolean("active", false).apply(); } catch (Exception e) {}
        // FCM 토픽 구독 해제
        String uid = call.getString("uid", "");
        // The uid must be the one given to startService; otherwise that topic stays subscribed.
        if (uid != null && !uid.isEmpty()) {
            try { FirebaseMessaging.getInstance().unsubscribeFromTopic("sms_" + uid); } catch (Exception e) {}
        }
        call.resolve();
    }

    // ===== 배터리 최적화 예외 =====
    @PluginMethod
    public void ignoreBatteryOptimizations(PluginCall call) {
        // SMS 미지원 기기: 시스템창 없이 이미 예외처리된 것으로 반환.
        if (!smsCapable()) { JSObject r0 = new JSObject(); r0.put("alreadyIgnoring", true); call.resolve(r0); return; }
        // Request the system whitelist dialog directly (no intermediate screen).
        // Returns {alreadyIgnoring: boolean, requested: boolean}.
        JSObject ret = new JSObject();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
                String pkg = getContext().getPackageName();
                // A null PowerManager counts as not ignoring, so the request dialog is shown.
                boolean already = pm != null && pm.isIgnoringBatteryOptimizations(pkg);
                ret.put("alreadyIgnoring", already);
                if (!already) {
                    // This action opens the system dialog for this package directly. The manifest
                    // must declare REQUEST_IGNORE_BATTERY_OPTIMIZATIONS for the dialog to open.
                    Intent req = new Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                            Uri.parse("package:" + pkg));
                    // NEW_TASK is needed because the activity is started from the plugin's Context
                    // rather than from an Activity.
                    req.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getContext().startActivity(req);
                    ret.put("requested", true);
                } else {
                    ret.put("requested", false);
                }
            } else {
                // Before API 23 there is no battery optimisation, so the app counts as exempt and
                // requested is left out.
                ret.put("alreadyIgnoring", true);
            }
        } catch (Exception e) {
            // On error, alreadyIgnoring and requested may both be missing from the result.
            ret.put("error", e.getMessage());
        }
        call.resolve(ret);
    }

    // ===== 정시 알람: 정확 알람(SCHEDULE_EXACT_ALARM) 권한 상태/설정 =====
    @PluginMethod
    public void exactAlarmStatus(PluginCall call) {
        JSObject r = new JSObject();
        r.put("granted", SmsAlarmReceiver.canExact(getContext()));
        // needed is true from Android 12, where exact alarms require the user's grant. Together
        // with granted, it tells the UI whether to send the user to settings.
        r.put("needed", Build.VERSION.SDK_INT >= Build.VERSION_CODES.S);
        call.resolve(r);
    }

    @PluginMethod
    public void openExactAlarmSettings(PluginCall call) {
        JSObject ret = new JSObject();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                Intent req = new Intent(android.provider.Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                        Uri.parse("package:" + getContext().getPackageName()));
                req.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(req);
                ret.put("opened", true);
            } else {
                ret.put("opened", false);  // Android 11 이하는 exact 알람 제한 없음
            }
        } catch (Exception e) { ret.put("opened", false); ret.put("error", e.getMessage()); }
        call.resolve(ret);
    }

    @PluginMethod
    public void getBatteryStatus(PluginCall call) {
        JSObject ret = new JSObject();
        try {
            // Starts as true so devices before API 23 report exempt; an exception reports false.
            boolean ignoring = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
                ignoring = pm != null && pm.isIgnoringBatteryOptimizations(getContext().getPackageName());
            }
            ret.put("ignoring", ignoring);
        } catch (Exception e) {
            ret.put("ignoring", false);
        }
        call.resolve(ret);
    }

    @PluginMethod
    public void openAppSettings(PluginCall call) {
        try {
            Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + getContext().getPackageName()));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(i);
            // Resolves once the settings screen has been launched, not after the user returns from
            // it.
            call.resolve();
        } catch (Exception e) {
            call.reject(e.getMessage());
        }
    }

    // TTS 설정 화면으로 직행, 실패 시 설정 루트로 폴백.
    @PluginMethod
    public void openTtsSettings(PluginCall call) {
        try {
            Intent i = new Intent();
            // The TTS settings action is not a public Settings constant. Where a device has no
            // handler for it, startActivity throws and the general settings screen opens instead.
            i.setAction("com.android.settings.TTS_SETTINGS");
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(i);
            call.resolve();
            return;
        } catch (Exception e) { /* fallthrough */ }
        try {
            // 폴백: settings root.
            Intent i2 = new Intent(android.provider.Settings.ACTION_SETTINGS);
            i2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(i2);
            call.resolve();
        } catch (Exception e2) {
            call.reject(e2.getMessage());
        }
    }

    @PluginMethod
    public void openBatterySettings(PluginCall call) {
        try {
            // The general battery optimisation list is tried first, then this app's details page.
            // Only a failure of both rejects the call.
            Intent i = new Intent(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(i);
            call.resolve();
        } catch (Exception e) {
            try {
                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + getContext().getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(intent);
                call.resolve();
            } catch (Exception e2) {
                call.reject(e2.getMessage());
            }
        }
    }

    // ===== 문자 발송 =====
    // 짧은 메시지는 OS 분할(divideMessage)로 바로 발송.
    // 긴 메시지는 별도 스레드에서 SmsLong으로 발송하고, 결과가 폴백(2)이면 OS 분할로 다시 발송.
    @PluginMethod
    public void send(PluginCall call) {
        // SMS 미지원 기기: 네이티브 발송 차단.
        if (!smsCapable()) { call.reject("이 앱 버전은 문자 발송을 지원하지 않습니다."); return; }
        // The checks run in order: manifest capability, then presence of to and body, then the sms
        // permission. Each one rejects with its own message.
        String to = call.getString("to");
        String body = call.getString("body");
        if (to == null || body == null) {
            call.reject("to/body 가 필요합니다.");
            return;
        }

        if (!getPermissionState("sms").toString().equals("granted")) {
            call.reject("SMS 권한이 없습니다. 권한을 허용하세요.");
            return;
        }

        try {
            // 요청한 SIM 슬롯의 SmsManager 사용.
            int simSlot = call.getInt("simSlot", 0);
            // simSlot defaults to 0; SmsDrainer chooses the SmsManager for that slot.
            android.telephony.SmsManager smsManager = SmsDrainer.smsManagerFor(getContext(), simSlot);

            // SmsLong.isLong decides the path from the chosen SmsManager and the body text.
            if (!SmsLong.isLong(smsManager, body)) {
                // Short message: send via the OS divider.
                sendParts(call, smsManager, to, body);
                return;
            }

            // Long message: run off the plugin thread.
            new Thread(() -> {
                // SmsLong.send blocks on this new thread. A result of 2 sends the body again
                // through the OS divider; every other value is reported as success.
                int result = SmsLong.send(getContext(), smsManager, to, body);
                if (result == 2) {
                    // Fallback: send via the OS divider.
                    sendParts(call, smsManager, to, body);
                } else {
                    // Otherwise report success.
                    resolveSent(call);
                }
            }).start();
        } catch (Exception e) {
            call.reject("발송 실패: " + e.getMessage());
        }
    }

    private void sendParts(PluginCall call, android.telephony.SmsManager smsManager,
                           String to, String body) {
        try {
            ArrayList<String> parts = smsManager.divideMessage(body);
            // No sent or delivery intents are passed, so success here means SmsManager accepted
            // the parts, not that the carrier delivered them.
            smsManager.sendMultipartTextMessage(to, null, parts, null, null);
            resolveSent(call);
        } catch (Exception e) {
            call.reject("발송 실패: " + e.getMessage());
        }
    }

    private void resolveSent(PluginCall call) {
        // Counts one send per call, whether the body went out as one part or several.
        SmsDrainer.recordSent(getContext(), 1);
        JSObject ret = new JSObject();
        ret.put("success", true);
        call.resolve(ret);
    }

    /* 화면 켜짐 유지 플래그 설정/해제 (UI 스레드). */
    @PluginMethod
    public void setKeepScreenOn(PluginCall call) {
        // With no on argument, the flag is cleared.
        boolean on = call.getBoolean("on", false);
        try {
            // Window flags must change on the UI thread. The change is posted, and the call
            // resolves before it is applied; errors on the UI thread are swallowed.
            getBridge().getActivity().runOnUiThread(() -> {
                try {
                    if (on) {
                        getBridge().getActivity().getWindow()
                                .addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    } else {
                        getBridge().getActivity().getWindow()
                                .clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                } catch (Exception e) {}
            });
        } catch (Exception e) {}
        call.resolve();
    }

    /* 절전 어둡기: 창 밝기를 level(0.01~1.0)로 설정. on=false면 시스템 밝기로 복원. */
    @PluginMethod
    public void setDim(PluginCall call) {
        boolean on = call.getBoolean("on", false);
        double level = call.getDouble("level", 0.12);
        try {
            getBridge().getActivity().runOnUiThread(() -> {
                try {
                    android.view.WindowManager.LayoutParams lp = getBridge().getActivity().getWindow().getAttributes();
                    // Clamps level into 0.01..1.0, so 0 becomes 0.01 and 1.5 becomes 1.0.
                    // BRIGHTNESS_OVERRIDE_NONE hands brightness back to the system setting.
                    lp.screenBrightness = on ? (float) Math.max(0.01d, Math.min(1.0d, level)) : android.view.WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
                    getBridge().getActivity().getWindow().setAttributes(lp);
                } catch (Exception e) {}
            });
        } catch (Exception e) {}
        call.resolve();
    }

    @PluginMethod
    public void exitApp(PluginCall call) {
        // 액티비티 종료 후 프로세스 강제 종료.
        call.resolve();
        // The call is resolved first so the web layer gets its answer before the activity finishes
        // and the process is killed on the UI thread.
        getBridge().getActivity().runOnUiThread(() -> {
            getBridge().getActivity().finish();
            android.os.Process.killProcess(android.os.Process.myPid());
        });
    }
}
