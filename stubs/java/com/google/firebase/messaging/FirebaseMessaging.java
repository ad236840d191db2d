// Stand-in for Firebase Cloud Messaging, which needs Google Play services on the device to issue tokens and deliver pushes.
// It makes a random token once and keeps the subscribed topics; push() plays the FCM server.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private final String token = UUID.randomUUID().toString();
    private final Set<String> topics = ConcurrentHashMap.newKeySet();

    public static FirebaseMessaging getInstance() { return INSTANCE; }

    public Task<String> getToken() { return Tasks.forResult(token); }
    public Task<Void> subscribeToTopic(String topic) { topics.add(topic); return Tasks.forResult(null); }
    public Task<Void> unsubscribeFromTopic(String topic) { topics.remove(topic); return Tasks.forResult(null); }

    /** Delivers a data message to the app's messaging service when the topic is subscribed. */
    public boolean push(Context context, String topic) {
        if (!topics.contains(topic)) return false;
        Intent i = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context.getPackageName());
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(i, 0);
        if (services.isEmpty()) return false;
        i.setClassName(context, services.get(0).serviceInfo.name);
        context.startService(i);
        return true;
    }
}
