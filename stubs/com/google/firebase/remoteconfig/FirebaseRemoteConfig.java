// Stand-in for Firebase Remote Config: its client at the version this plug-in calls
// (activateFetched, setDefaults(Map)) is not served, and its servers can't be reached here.
// fetch() reads key=value lines from the URL in the system property firebase.remoteconfig.url
// (a file: URL, or http on 127.0.0.1) in place of the Remote Config server.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class FirebaseRemoteConfig
{
    private static final String URL_PROPERTY = "firebase.remoteconfig.url";

    private static FirebaseRemoteConfig instance;

    private final Map<String, Object> defaults = new HashMap<>();
    private Properties fetched;
    private Properties active = new Properties();

    public static synchronized FirebaseRemoteConfig getInstance()
    {
        if (instance == null)
        {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    public synchronized void setDefaults(Map<String, Object> values)
    {
        defaults.clear();
        defaults.putAll(values);
    }

    public Task<Void> fetch()
    {
        String url = System.getProperty(URL_PROPERTY);
        if (url == null)
        {
            return Tasks.forException(new IOException(URL_PROPERTY + " is not set"));
        }
        Properties values = new Properties();
        try (InputStream in = new URL(url).openStream())
        {
            values.load(in);
        }
        catch (IOException ex)
        {
            return Tasks.forException(ex);
        }
        synchronized (this)
        {
            fetched = values;
        }
        return Tasks.forResult(null);
    }

    public synchronized boolean activateFetched()
    {
        if (fetched == null)
        {
            return false;
        }
        active = fetched;
        fetched = null;
        return true;
    }

    public synchronized String getString(String key)
    {
        String value = active.getProperty(key);
        Object fallback = defaults.get(key);
        return value != null ? value : fallback != null ? fallback.toString() : "";
    }
}
