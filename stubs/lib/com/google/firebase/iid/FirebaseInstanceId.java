/*
 * Stand-in for Firebase Instance ID (not served here): keeps this app instance's push token. A token
 * is issued on the first getInstanceId after a delete; the answer comes back a moment later on a
 * worker thread, as from the network.
 */
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();
    private String token;

    public static FirebaseInstanceId getInstance() { return instance; }

    public synchronized void deleteInstanceId() { token = null; }

    private synchronized String token() {
        // A random UUID without dashes, not a token the messaging servers issued.
        if (token == null) token = UUID.randomUUID().toString().replace("-", "");
        return token;
    }

    public Task<InstanceIdResult> getInstanceId() {
        final TaskCompletionSource<InstanceIdResult> source = new TaskCompletionSource<>();
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                source.setResult(new InstanceIdResult(token()));
            }
        }).start();
        return source.getTask();
    }
}
