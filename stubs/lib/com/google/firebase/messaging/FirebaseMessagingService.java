/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (not served here). A plain
 * Service: the host's messaging connection is not rebuilt. A message reaches the app when a test
 * or the start hands it to onMessageReceived, or starts the service with the messaging event
 * whose string extras are the message's data (a "token" extra alone is a new token).
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

public class FirebaseMessagingService extends Service {
    public void onNewToken(String token) { }

    public void onMessageReceived(RemoteMessage remoteMessage) { }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle extras = intent == null ? null : intent.getExtras();
        if (extras != null) {
            if (extras.size() == 1 && extras.containsKey("token")) {
                onNewToken(extras.getString("token"));
            } else {
                Map<String, String> data = new HashMap<>();
                for (String key : extras.keySet()) data.put(key, String.valueOf(extras.get(key)));
                onMessageReceived(new RemoteMessage(data));
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
