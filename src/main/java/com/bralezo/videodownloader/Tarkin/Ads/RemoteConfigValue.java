package com.bralezo.videodownloader.Tarkin.Ads;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

//Load and manage values from Firebase Remote Config for administrating ads placement

public class RemoteConfigValue {

    String name="";

    public RemoteConfigValue(String n)
    {
        name = n;
    }

    /**
     * Each call reads the currently active value, so it follows every activated fetch.
     */
    public String getString()
    {
        FirebaseRemoteConfig config = RemoteConfigFetcher.getFirebaseRemoteConfig();
        return config.getString(name);
    }
}
