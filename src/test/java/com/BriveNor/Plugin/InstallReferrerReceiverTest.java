/*
 * Tests the install-referrer broadcast receiver under Robolectric. Each test sends Play's
 * INSTALL_REFERRER broadcast to the receiver instance the manifest registered, then checks the
 * key/value table it builds, its one-shot callback, and the pixel request it sends to KimiaUrl.
 * setUp clears the static callback and takes the static instance, so every broadcast in a test
 * lands on that one receiver and its table. broadcast() idles the main looper so that onReceive
 * has finished before anything is asserted.
 */
package com.BriveNor.Plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class InstallReferrerReceiverTest
{
	private Context context;
	private InstallReferrerReceiver receiver;
	/**
	 * Counts callback runs; JUnit builds a new test object per test, so each test starts from
	 * zero.
	 */
	private final AtomicInteger callbackRuns = new AtomicInteger();

	@Before
	public void setUp()
	{
		context = RuntimeEnvironment.getApplication();
		// A callback left over from an earlier test would otherwise fire here and skew the counts.
		InstallReferrerReceiver.runnableCallback = null;
		// The receiver that the manifest registered for this test's application.
		receiver = InstallReferrerReceiver.instance;
	}

	private static Intent referrerIntent(String referrer)
	{
		Intent intent = new Intent("com.android.vending.INSTALL_REFERRER");
		// A null referrer yields an intent with no "referrer" extra at all, which drives the
		// receiver's no-referrer path.
		return referrer == null ? intent : intent.putExtra("referrer", referrer);
	}

	private void broadcast(String referrer)
	{
		context.sendBroadcast(referrerIntent(referrer));
		// sendBroadcast only queues delivery on the main looper; idling runs onReceive now, before
		// the assertions read the table.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void broadcastFillsTableOnce() throws Exception
	{
		receiver.SetCallback(callbackRuns::incrementAndGet);
		// The whole referrer is URL-encoded once, so the receiver must decode it. The assertions
		// expect %20 in name to become a space, the src_bsc value to appear under src, and the
		// pairs inside ext_params to be added, with their utm_source overriding the outer one.
		broadcast(URLEncoder.encode("utm_source=google&name=a%20b&src_bsc=cGxheQ=="
				+ "&ext_params=dXRtX3NvdXJjZT1leHQmeD0x", "UTF-8")); // utm_source=ext&x=1
		// The table is filled only once: this later referrer must leave no "second" key and must
		// not rerun the callback.
		broadcast("second=1");

		assertEquals("a b", receiver.table.get("name"));
		assertEquals("play", receiver.table.get("src"));
		assertEquals("ext", receiver.table.get("utm_source"));
		assertEquals("1", receiver.table.get("x"));
		assertFalse(receiver.table.containsKey("second"));
		assertEquals(1, callbackRuns.get());

		// Gathers this machine's non-loopback addresses, and int_ip must be one of them.
		List<String> addresses = new ArrayList<>();
		for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces()))
		{
			for (InetAddress addr : Collections.list(intf.getInetAddresses()))
			{
				if (!addr.isLoopbackAddress()) addresses.add(addr.getHostAddress());
			}
		}
		assertTrue(receiver.table.get("int_ip") + " not in " + addresses,
				addresses.contains(receiver.table.get("int_ip")));
	}

	@Test
	public void kimiaReferrerSendsKpOnlyWhenGiven() throws Exception
	{
		BlockingQueue<String> queries = new LinkedBlockingQueue<>();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			queries.add(exchange.getRequestURI().getQuery());
			// A length of -1 sends the 200 with no body.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		try
		{
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/pixel.jpg?kp=";
			// Neither referrer should send a pixel: the first names kimia but has an empty kp, and
			// the second names another ext. Calling onReceive on fresh receivers directly keeps
			// the registered instance's table empty for the broadcast below.
			for (String referrer : new String[] {"ext=kimia&kp=", "ext=other&kp=other"})
			{
				InstallReferrerReceiver other = new InstallReferrerReceiver();
				other.KimiaUrl = url;
				other.onReceive(context, referrerIntent(referrer));
			}
			receiver.KimiaUrl = url;
			// The URL ends in "kp=", and the expected query "kp=abc123" shows the kp value
			// appended to it.
			broadcast("ext=kimia&kp=abc123");

			// SendKP runs on AsyncTask's serial executor, so a pixel sent for the referrers
			// above would have arrived first.
			assertEquals("kp=abc123", queries.poll(10, TimeUnit.SECONDS));
		}
		finally
		{
			// Stop with no delay, so the test does not wait for open exchanges.
			server.stop(0);
		}
	}

	@Test
	public void callbackSetAfterBroadcastWithoutReferrerRunsOnce()
	{
		// With no referrer, the receiver is done at once, so the first SetCallback runs the
		// callback right away and the second must not run it again.
		broadcast(null);
		receiver.SetCallback(callbackRuns::incrementAndGet);
		receiver.SetCallback(callbackRuns::incrementAndGet);
		assertEquals(1, callbackRuns.get());
	}

	@Test
	public void extraEqualsStayInValueAndPartsWithoutEqualsAreDropped()
	{
		// Each part is split on its first '=' only, so "a=b=c" keeps "b=c" as its value; "loose"
		// has no '=' and is dropped.
		broadcast("a=b=c&loose&d=1");
		assertEquals("b=c", receiver.table.get("a"));
		assertEquals("1", receiver.table.get("d"));
		assertFalse(receiver.table.containsKey("loose"));
	}

	@Test
	public void badBase64IsRecordedAndCallbackSetLaterStillRuns()
	{
		// A lone base64 character cannot form a byte, so decoding throws. The receiver records the
		// exception class and message in the table and still counts as done, so a callback set
		// afterwards runs once.
		broadcast("src_bsc=Q");
		assertEquals(IllegalArgumentException.class.getName(), receiver.table.get("exception"));
		assertTrue(receiver.table.containsKey("exceptionmsg"));
		receiver.SetCallback(callbackRuns::incrementAndGet);
		assertEquals(1, callbackRuns.get());
	}
}
