/*
 * Stand-in for Firebase Remote Config (not served here). There is no remote project behind it: a fetch
 * succeeds with no remote values, so getString answers the in-app defaults (an XML defaults map such
 * as res/xml/remote_config_defaults.xml), or "" for an unknown key.
 */
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig instance = new FirebaseRemoteConfig();
    private final Map<String, String> defaults = new HashMap<>();
    private FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder().build();

    public static FirebaseRemoteConfig getInstance() { return instance; }

    /**
     * Kept but read by nothing here, so no setting changes a fetch or getString.
     */
    public void setConfigSettings(FirebaseRemoteConfigSettings settings) { this.settings = settings; }

    /** Reads the defaults map (entry/key/value elements) from an XML resource of the app. */
    public synchronized void setDefaults(int resourceId) {
        defaults.clear();
        try (XmlResourceParser xml = application().getResources().getXml(resourceId)) {
            String key = null, text = null;
            for (int event = xml.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
                if (event == XmlPullParser.START_TAG) text = "";
                else if (event == XmlPullParser.TEXT) text = xml.getText();
                else if (event == XmlPullParser.END_TAG && "key".equals(xml.getName())) key = text.trim();
                else if (event == XmlPullParser.END_TAG && "value".equals(xml.getName()) && key != null) defaults.put(key, text);
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("remote config defaults " + resourceId + " unreadable", e);
        }
    }

    /** Fetches the remote values; there are none, so the fetch succeeds with nothing new. */
    public Task<Void> fetch() {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        // Completes before returning, whereas Firebase's fetch waits on the network.
        source.setResult(null);
        return source.getTask();
    }

    /** Makes the fetched values active: false, as a fetch brings none. */
    public boolean activateFetched() { return false; }

    public synchronized String getString(String key) {
        return defaults.containsKey(key) ? defaults.get(key) : "";
    }

    private static Context application() throws ReflectiveOperationException {
        // Found through the hidden ActivityThread, whereas Firebase uses its FirebaseApp's
        // context.
        return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
    }
}
