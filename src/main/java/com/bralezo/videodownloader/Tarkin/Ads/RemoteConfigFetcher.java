/*
 * Loads Firebase Remote Config values and refreshes them on a timer. init stores the callback,
 * sets the defaults and fetches at once, then starts a Timer only the first time it is called.
 * Each FetchTask fetches again and schedules the next one, so fetches repeat every fetchFrequency
 * milliseconds. A successful fetch is activated before the stored callback runs, so the callback
 * sees the new values.
 */
package com.bralezo.videodownloader.Tarkin.Ads;

import android.support.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class RemoteConfigFetcher {

    private static Runnable fetchCallback;
    private static Timer timer;
    private static boolean cancelSchedule = false;
    private static FirebaseRemoteConfig firebaseConfig;
    /**
     * 360000 ms, that is 6 minutes between scheduled fetches.
     */
    private static final long fetchFrequency = 360000;

    public static FirebaseRemoteConfig getFirebaseRemoteConfig() {
        if (firebaseConfig == null) {
            firebaseConfig = FirebaseRemoteConfig.getInstance();
        }
        return firebaseConfig;
    }

    public static void setFetchCallback(Runnable callback) {
        fetchCallback = callback;
    }

    public static void clearFetchCallback() {
        fetchCallback = null;
    }

    public static void init(Map<String, Object> defaults, Runnable callback) {
        fetchCallback = callback;
        setDefaults(defaults);
        fetch();
        // Repeated init calls skip this block, so only one timer chain exists. They still replace
        // the callback and defaults and fetch once.
        if (timer == null) {
            timer = new Timer("RemoteConfigFetcher");
            timer.schedule(new FetchTask(), fetchFrequency);
        }

    }

    private static void setDefaults(Map<String, Object> defaults) {
        getFirebaseRemoteConfig();
        firebaseConfig.setDefaults(defaults);
    }

    private static void fetch() {
        getFirebaseRemoteConfig();
        Task<Void> fetchTask = firebaseConfig.fetch();

        fetchTask.addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                // A failed fetch is dropped without activating or calling back; the next timer
                // tick tries again.
                if (task.isSuccessful()) {
                    firebaseConfig.activateFetched();
                    if (fetchCallback != null) {
                        fetchCallback.run();
                    }
                }
            }
        });
    }

    private static class FetchTask extends TimerTask {
        @Override
        public void run() {
            fetch();
            if(!cancelSchedule) {
                timer.schedule(new FetchTask(), fetchFrequency);
            }
        }
    }
}
