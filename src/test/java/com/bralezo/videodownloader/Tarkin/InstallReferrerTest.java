/*
 * Tests the game-side InstallReferrer path end to end. It calls Init with the analytics instance,
 * delivers Play's broadcast, then reads what FirebaseAnalytics wrote to the device log under its
 * tag. installEvent picks out the single "logEvent install" line and fails unless there is exactly
 * one. The tests check that referrer pairs become event parameters and that kp arrives only as
 * 30-character chunks kp_0, kp_1 and so on. They also check the user property and user ID, and
 * that a missing Android ID is recorded as javaexception in the receiver's table without stopping
 * the event.
 */
package com.bralezo.videodownloader.Tarkin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.BriveNor.Plugin.InstallReferrerReceiver;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InstallReferrerTest
{
    private static final String DIGITS = "0123456789";
    /**
     * Sixty characters, which the assertions expect to split into exactly two 30-character chunks.
     */
    private static final String KP_60 = DIGITS.repeat(6);

    private Context context;

    @Before
    public void setUp()
    {
        context = RuntimeEnvironment.getApplication();
        // Clears the static instance so that Init starts afresh in every test.
        InstallReferrer.instance = null;
    }

    /** What the game does, then Play's broadcast; returns the analytics stand-in's log lines. */
    private List<String> installWithReferrer(String referrer)
    {
        InstallReferrer.Init(context, FirebaseAnalytics.getInstance(context));
        context.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer));
        shadowOf(Looper.getMainLooper()).idle();
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics"))
        {
            lines.add(item.msg);
        }
        return lines;
    }

    private static String installEvent(List<String> lines)
    {
        List<String> events = new ArrayList<>();
        for (String line : lines)
        {
            if (line.startsWith("logEvent install ")) events.add(line);
        }
        // The failure message lists every log line, to show what was logged instead.
        assertEquals(lines.toString(), 1, events.size());
        return events.get(0);
    }

    @Test
    public void broadcastLogsOneInstallEvent()
    {
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        // kp is 65 characters here: 60 digits plus "abcde". With 30-character chunks, that gives
        // kp_0 and kp_1 of 30 digits each and kp_2 = "abcde".
        List<String> lines = installWithReferrer("source=fb&campaign=winter&kp=" + KP_60 + "abcde");

        String event = installEvent(lines);
        assertTrue(event, event.contains("source=fb"));
        assertTrue(event, event.contains("campaign=winter"));
        assertTrue(event, event.contains("int_ip="));
        assertTrue(event, event.contains("kp_0=" + DIGITS.repeat(3)));
        assertTrue(event, event.contains("kp_1=" + DIGITS.repeat(3)));
        assertTrue(event, event.contains("kp_2=abcde"));
        // "kp_0=" does not contain "kp=", so this checks only that the raw kp is not forwarded
        // alongside its chunks.
        assertFalse(event, event.contains("kp="));
        assertTrue(lines.toString(), lines.contains("setUserProperty source=fb"));
        // Setting ANDROID_ID above is what lets a user ID be set, and the test expects it to be
        // "T" followed by uppercase hex digits.
        assertTrue(lines.toString(), lines.stream().anyMatch(line -> line.matches("setUserId T[0-9A-F]+")));
    }

    @Test
    public void kpOfWholePartsGetsNoEmptyTail()
    {
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        // 60 characters divide evenly into kp_0 and kp_1, so no empty kp_2 may follow.
        String event = installEvent(installWithReferrer("kp=" + KP_60));
        assertTrue(event, event.contains("kp_1=" + DIGITS.repeat(3)));
        assertFalse(event, event.contains("kp_2"));
    }

    @Test
    public void installIsLoggedWithoutAndroidId()
    {
        // No ANDROID_ID is stored here, yet the install event must still be logged, and the
        // failure shows up as a javaexception key in the receiver's table.
        String event = installEvent(installWithReferrer("source=fb"));
        assertTrue(event, event.contains("source=fb"));
        assertTrue(InstallReferrerReceiver.instance().GetTable().containsKey("javaexception"));
    }
}
