/*
 * Tests that AdsConfigurator's placement IDs come from Remote Config defaults until a fetch
 * succeeds and from the fetched values afterwards. It also tests that the periodic fetch task
 * refreshes them and runs the registered callback. setUp uses reflection to null the static
 * placements, the fetcher's cached config and the FirebaseRemoteConfig singleton, and it clears
 * the URL property, so each test starts with nothing fetched. serveConfig writes key=value lines
 * to a temporary file and points firebase.remoteconfig.url at it; fetch() reads that URL each time
 * it runs.
 */
package com.bralezo.videodownloader.Tarkin.Ads;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AdsConfiguratorTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * firstRuns counts the callback passed to Init; secondRuns counts the one set on a separate
     * configurator.
     */
    private final AtomicInteger firstRuns = new AtomicInteger();
    private final AtomicInteger secondRuns = new AtomicInteger();

    /** Static state outlives a test under Robolectric: each test starts as a freshly loaded game. */
    @Before
    public void setUp() throws Exception
    {
        for (String name : new String[] {"interstitialPlacement", "splashPlacement", "bannerPlacement",
                "videorewardPlacement", "nativePlacement"})
        {
            clearStatic(AdsConfigurator.class, name);
        }
        clearStatic(RemoteConfigFetcher.class, "firebaseConfig");
        clearStatic(FirebaseRemoteConfig.class, "instance");
        System.clearProperty("firebase.remoteconfig.url");
    }

    private static void clearStatic(Class<?> type, String name) throws Exception
    {
        // getDeclaredField sees only fields declared on that exact class; set(null, null) writes
        // the static field, and setAccessible allows this whatever its access.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    private static String[] placements()
    {
        return new String[] {AdsConfigurator.getInterstitialPlacement(), AdsConfigurator.getSplashPlacement(),
                AdsConfigurator.getBannerPlacement(), AdsConfigurator.getVideorewardPlacement(),
                AdsConfigurator.getNativePlacement()};
    }

    private void serveConfig(String values) throws Exception
    {
        File file = folder.newFile();
        Files.writeString(file.toPath(), values);
        // fetch() reads the property on every call, so pointing it at a new file between fetches
        // serves new values.
        System.setProperty("firebase.remoteconfig.url", file.toURI().toString());
    }

    /** What the 6-minute timer runs. */
    private static void runScheduledFetch() throws Exception
    {
        // FetchTask is nested in RemoteConfigFetcher and is reached by its binary name with '$';
        // setAccessible lets the test build it whatever the constructor's access.
        Constructor<?> constructor = Class.forName(RemoteConfigFetcher.class.getName() + "$FetchTask")
                .getDeclaredConstructor();
        constructor.setAccessible(true);
        ((TimerTask) constructor.newInstance()).run();
        // Idles the main looper so that anything the task posted there, such as the callback, runs
        // before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void placementsFollowDefaultsThenFetchedConfig() throws Exception
    {
        // Before Init, every getter returns an empty string.
        assertArrayEquals(new String[] {"", "", "", "", ""}, placements());

        // No URL is set yet, so fetch fails: interstitial and banner take their default IDs, the
        // others fall back to "", and the callback does not run.
        AdsConfigurator.Init(firstRuns::incrementAndGet);
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new String[] {"YOUR_INTERSTITIAL_AD_UNIT_ID", "", "YOUR_BANNER_AD_UNIT_ID", "", ""},
                placements());
        assertEquals(0, firstRuns.get());

        // Once this config is served, Init's fetch succeeds, all five placements come from the
        // file, and the callback runs once.
        serveConfig("interstitial=i-1\nsplash=s-1\nbanner=b-1\nvideoreward=v-1\nnative=n-1\n");
        AdsConfigurator.Init(firstRuns::incrementAndGet);
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new String[] {"i-1", "s-1", "b-1", "v-1", "n-1"}, placements());
        assertEquals(1, firstRuns.get());

        // The assertions show that setCallback here replaces Init's callback: the first scheduled
        // fetch runs only the second callback, and after clearCallback the next fetch runs none.
        AdsConfigurator configurator = new AdsConfigurator();
        configurator.setCallback(secondRuns::incrementAndGet);
        runScheduledFetch();
        configurator.clearCallback();
        runScheduledFetch();
        assertEquals(1, firstRuns.get());
        assertEquals(1, secondRuns.get());
    }

    @Test
    public void scheduledFetchRefreshesPlacements() throws Exception
    {
        serveConfig("banner=b-1\n");
        AdsConfigurator.Init(firstRuns::incrementAndGet);
        shadowOf(Looper.getMainLooper()).idle();

        // The scheduled task picks up the changed file: banner becomes b-2, and Init's callback
        // runs a second time, giving a count of 2.
        serveConfig("banner=b-2\n");
        runScheduledFetch();
        assertEquals("b-2", AdsConfigurator.getBannerPlacement());
        assertEquals(2, firstRuns.get());
    }
}
