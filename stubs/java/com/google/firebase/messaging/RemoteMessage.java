// Stand-in for Firebase Cloud Messaging, which needs Google Play services on the device to issue tokens and deliver pushes.
package com.google.firebase.messaging;

public class RemoteMessage { }
