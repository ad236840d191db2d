/*
 * Static wrappers around Android calls that exist only on newer API levels: starting a typed
 * foreground service, starting a foreground service, and creating a notification channel and a
 * channel-bound builder. Callers must check the SDK level first, because each wrapped call is
 * missing on older releases.
 */
package kr.syritor.mobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public final class ForegroundApiHelper {
    private ForegroundApiHelper() { }

    /**
     * The overload that takes a foreground service type exists from API 29.
     */
    public static void startForegroundWithType(SmsSenderService service, int id, Notification notification, int type) {
        service.startForeground(id, notification, type);
    }

    public static ComponentName startForegroundService(FcmService service, Intent intent) {
        return service.startForegroundService(intent);
    }

    public static NotificationChannel createChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    public static Notification.Builder createBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }
}
