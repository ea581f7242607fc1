/*
 * Stand-in for Google Play services' Task (not served here): the result of an asynchronous call.
 * Listeners run on the main thread once the task completes (completed by a TaskCompletionSource).
 */
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Task<T> {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<OnCompleteListener<T>> listeners = new ArrayList<>();
    private boolean complete;
    private T result;
    private Exception exception;

    Task() {}

    synchronized void complete(T result, Exception exception) {
        if (complete) throw new IllegalStateException("Task is already complete");
        this.complete = true;
        this.result = result;
        this.exception = exception;
        for (OnCompleteListener<T> listener : listeners) post(listener);
        listeners.clear();
    }

    private void post(final OnCompleteListener<T> listener) {
        main.post(new Runnable() {
            @Override public void run() { listener.onComplete(Task.this); }
        });
    }

    public synchronized Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        if (complete) post(listener); else listeners.add(listener);
        return this;
    }

    /** The listener runs only while the activity is not finishing. */
    public Task<T> addOnCompleteListener(final Activity activity, final OnCompleteListener<T> listener) {
        // Google's Task drops such a listener when the activity stops; here it stays and is only
        // skipped if the activity is finishing when it runs.
        return addOnCompleteListener(new OnCompleteListener<T>() {
            @Override public void onComplete(Task<T> task) {
                if (!activity.isFinishing()) listener.onComplete(task);
            }
        });
    }

    public synchronized boolean isSuccessful() { return complete && exception == null; }

    public synchronized T getResult() {
        if (!complete) throw new IllegalStateException("Task is not yet complete");
        // A plain RuntimeException here; Google's Task throws RuntimeExecutionException.
        if (exception != null) throw new RuntimeException(exception);
        return result;
    }

    /** The result, or the failure when it is of the given type. */
    public synchronized <X extends Throwable> T getResult(Class<X> type) throws X {
        if (exception != null && type.isInstance(exception)) throw type.cast(exception);
        return getResult();
    }
}
