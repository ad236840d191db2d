/*
 * FCM wakes the app with a data message to the topic sms_<uid>: the app is kept hot and the
 * sender service started, unless background sending is off.
 */
package kr.syritor.mobile;

import android.content.Intent;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class FcmService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage message) {
        if (!SmsDrainer.running(this)) return;
        SmsDrainer.extendHot(this, 15L * 60 * 1000);
        Intent i = new Intent(this, SmsSenderService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ForegroundApiHelper.startForegroundService(this, i);
        else startService(i);
    }

    @Override
    public void onNewToken(String token) { SmsDrainer.refreshFcmToken(this); }
}
