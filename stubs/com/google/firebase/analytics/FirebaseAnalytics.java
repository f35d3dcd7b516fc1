// Stand-in for Firebase Analytics: its client at the version this plug-in calls is not served, and
// its servers can't be reached here. Each call is written to the device log under tag
// "FirebaseAnalytics" instead of being sent.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class FirebaseAnalytics
{
    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics instance;

    public static synchronized FirebaseAnalytics getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void setUserProperty(String name, String value)
    {
        Log.i(TAG, "setUserProperty " + name + "=" + value);
    }

    public void setUserId(String id)
    {
        Log.i(TAG, "setUserId " + id);
    }

    public void logEvent(String name, Bundle params)
    {
        StringBuilder text = new StringBuilder("logEvent " + name + " {");
        String separator = "";
        for (String key : params.keySet())
        {
            text.append(separator).append(key).append('=').append(params.get(key));
            separator = ", ";
        }
        Log.i(TAG, text.append('}').toString());
    }
}
