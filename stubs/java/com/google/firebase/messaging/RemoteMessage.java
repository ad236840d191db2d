// Stand-in for Firebase Cloud Messaging, which needs Google Play services on the device to issue tokens and deliver pushes.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data = new HashMap<>();

    public RemoteMessage(Bundle extras) { for (String k : extras.keySet()) data.put(k, String.valueOf(extras.get(k))); }

    public Map<String, String> getData() { return data; }
}
