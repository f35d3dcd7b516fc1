/*
 * Exposes five ad placement strings (interstitial, splash, banner, video reward, native) read from
 * Firebase Remote Config. Init must run first. It creates one RemoteConfigValue per key, registers
 * a default for each key, and hands the defaults and the callback to RemoteConfigFetcher, which
 * fetches and then keeps refetching. Each getter reads the current value through its
 * RemoteConfigValue, so it returns the registered default until a fetch succeeds and is activated,
 * and the fetched value afterwards.
 */
package com.bralezo.videodownloader.Tarkin.Ads;

import java.util.HashMap;

//Load and manage values from Firebase Remote Config for administrating ads placement

public class AdsConfigurator
{
     /**
      * Each name serves both as the RemoteConfigValue's key and as its key in the defaults map, so
      * the two lookups stay in step.
      */
     private static final String INTERSTITIAL_NAME = "interstitial";
     private static final String SPLASH_NAME = "splash";
     private static final String BANNER_NAME = "banner";
     private static final String VIDEOREWARD_NAME = "videoreward";
     private static final String NATIVE_NAME = "native";

    private static final String INTERSTITIAL_DEFAULT_VALUE = "YOUR_INTERSTITIAL_AD_UNIT_ID";
    private static final String SPLASH_DEFAULT_VALUE = "";
    private static final String BANNER_DEFAULT_VALUE = "YOUR_BANNER_AD_UNIT_ID";
    private static final String VIDEOREWARD_DEFAULT_VALUE = "";
    private static final String NATIVE_DEFAULT_VALUE = "";

    /**
     * These stay null until Init runs; each getter checks for that and returns an empty string
     * instead of touching the config.
     */
    private static RemoteConfigValue interstitialPlacement;
    private static RemoteConfigValue splashPlacement;
    private static RemoteConfigValue bannerPlacement;
    private static RemoteConfigValue videorewardPlacement;
    private static RemoteConfigValue nativePlacement;

    public static void Init(Runnable callback){
        interstitialPlacement = new RemoteConfigValue(INTERSTITIAL_NAME);
        splashPlacement = new RemoteConfigValue(SPLASH_NAME);
        bannerPlacement = new RemoteConfigValue(BANNER_NAME);
        videorewardPlacement = new RemoteConfigValue(VIDEOREWARD_NAME);
        nativePlacement = new RemoteConfigValue(NATIVE_NAME);

        HashMap<String, Object> defaultPlacements = new HashMap<>();
        defaultPlacements.put(INTERSTITIAL_NAME, INTERSTITIAL_DEFAULT_VALUE);
        defaultPlacements.put(SPLASH_NAME, SPLASH_DEFAULT_VALUE);
        defaultPlacements.put(BANNER_NAME, BANNER_DEFAULT_VALUE);
        defaultPlacements.put(VIDEOREWARD_NAME, VIDEOREWARD_DEFAULT_VALUE);
        defaultPlacements.put(NATIVE_NAME, NATIVE_DEFAULT_VALUE);

        // The fetcher keeps this callback and runs it after every successful fetch, including the
        // timed refetches, not only the first.
        RemoteConfigFetcher.init(defaultPlacements, callback);
    }

    /**
     * Replaces the single callback shared by all fetches, including the one given to Init; unlike
     * the rest of the class, these two methods need an instance.
     */
    public void setCallback(Runnable callback){
        RemoteConfigFetcher.setFetchCallback(callback);
    }

    public void clearCallback(){
        RemoteConfigFetcher.clearFetchCallback();
    }

    public static String getInterstitialPlacement() {

        String returnValue = "";
        if(interstitialPlacement != null)
            returnValue = interstitialPlacement.getString();
        return returnValue;
    }

    public static String getSplashPlacement() {

        String returnValue = "";
        if(splashPlacement != null)
            returnValue = splashPlacement.getString();
        return returnValue;
    }

    public static String getBannerPlacement() {

        String returnValue = "";
        if(bannerPlacement != null)
            returnValue = bannerPlacement.getString();
        return returnValue;
    }

    public static  String getVideorewardPlacement() {
        String returnValue = "";
        if(videorewardPlacement != null)
            returnValue = videorewardPlacement.getString();
        return returnValue;
    }

    public static String getNativePlacement() {

        String returnValue = "";
        if(nativePlacement != null)
            returnValue = nativePlacement.getString();
        return returnValue;
    }
}
