/*
 * Receives the install referrer broadcast once. It URL-decodes the referrer string and splits it
 * into key/value pairs in a shared table, along with the first non-loopback address of an up
 * interface. Values whose key ends in _bsc are Base64-decoded, and the ext_params value is decoded
 * and split into more pairs. When ext is "kimia" and kp is non-empty, kp is appended to KimiaUrl
 * and requested with GET on a background task. A callback set through SetCallback runs once,
 * either at the end of onReceive or at once if it is set after processing has ended.
 */
package com.BriveNor.Plugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

public class InstallReferrerReceiver extends BroadcastReceiver
{
	/**
	 * Mutable key/value pair used while decoding one referrer parameter; decode may swap it for a
	 * new instance.
	 */
	private class Parameter
	{
		public String key;
		public String value;
		Parameter(String key, String value)
		{
			this.key = key;
			this.value = value;
		}

		public String toString()
		{
			return "Key: " + key + " - Value: " + value;
		}

	}


	/**
	 * Issues one GET to KimiaUrl with the first argument appended as is, and returns the HTTP
	 * status, or -1 if building the URL or connecting throws; onPostExecute ignores the result.
	 */
	public class SendKP extends AsyncTask<String, Integer, Integer>
	{
		@Override
		protected Integer doInBackground(String... kp)
		{
			int code = -1;
			try
			{
				URL obj = new URL(KimiaUrl + kp[0]);
				HttpURLConnection con = (HttpURLConnection) obj.openConnection();
				// optional default is GET
				con.setRequestMethod("GET");
				// getResponseCode is what actually sends the request; the body is never read here.
				code = con.getResponseCode();
				print("Response Code: " + code);
			}
			catch (Exception ex)
			{
				print("Error: " + ex);
			}
			return code;
		}	     
		
		@Override
		protected void onPostExecute(Integer res)
		{
		}
	}

	/**
	 * onReceive moves NOT_STARTED to RUNNING to ENDED, so only the first broadcast is processed.
	 */
	private enum State { NOT_STARTED, RUNNING, ENDED };
	private State        state    = State.NOT_STARTED;
	Hashtable<String,String> table;
	/**
	 * Static so a callback set through one instance is seen by whichever instance receives the
	 * broadcast.
	 */
	static Runnable      runnableCallback;
	/**
	 * Holds the most recently constructed receiver, because the constructor overwrites it each
	 * time.
	 */
	static InstallReferrerReceiver   instance = null;

	String               KimiaUrl = "http://pixel.tracker.example/conversion_get/pixel.jpg?kp=";
	/**
	 * Matches keys ending in _bsc; group 1 is the key without the suffix, so name_bsc becomes
	 * name.
	 */
	String               bscPattern = "(.*)_bsc$";
	/**
	 * Keeps runnableCallback from running twice across SetCallback and onReceive.
	 */
	boolean              callbackExecuted = false;

	public InstallReferrerReceiver()
	{
		super();
		// The system creates receivers itself, so recording this here lets instance() return that
		// receiver.
		instance = this;
		table = new Hashtable<String, String>();
	}


	/**
	 * Creates a receiver only if none has been constructed yet.
	 */
	public static InstallReferrerReceiver instance()
	{
		if (instance == null)
		{
			instance = new InstallReferrerReceiver();
		}
		return instance;
	}

	/**
	 * Returns the live table, not a copy, so later onReceive writes show up to callers.
	 */
	public Hashtable GetTable()
	{
		return table;
	}

	public String[] GetKeys()
	{
		return table.keySet().toArray(new String[0]);
	}


	/**
	 * runnable must be non-null when processing has already ended, because it is run immediately.
	 */
	public void SetCallback(Runnable runnable)
	{
		runnableCallback = runnable;
		// The callback is already defined, and we've received info from Install Referrer.
		// So if we are ready (finished) and did not execute the callback, we can do it now.
		if (!callbackExecuted && state == State.ENDED)
		{
			runnableCallback.run();
			callbackExecuted = true;
		}
	}


	@Override
	public void onReceive(Context context, Intent intent)
	{
		try
		{
			// If the call is received more than once, we just process the first time.
			if (state == State.NOT_STARTED)
			{
				state = State.RUNNING;
				String referrerString = intent.getStringExtra("referrer");
				print("**************");
				// GetIPAddress returns an empty string when no address qualifies, so int_ip is
				// stored only when one is found.
				String ipaddress = GetIPAddress(context);
				if (!ipaddress.isEmpty())
				{
					table.put("int_ip", ipaddress);
				}
				if (referrerString != null)
				{
					print(referrerString);
					// The whole referrer is decoded before splitting, so an encoded ampersand
					// becomes a separator, e.g. a=1%26b=2 yields keys a and b.
					referrerString = decodeUrl(referrerString);
					SplitAndFill(referrerString, table);
					PrintTable(table);
					String ext = table.get("ext");
					if (ext != null)
					{
						if (ext.equals("kimia"))
						{
							String kpstr = table.get("kp");
							if (kpstr != null && !kpstr.equals(""))
							{
								print("EnviamosKP: ");
								(new SendKP()).execute(kpstr);
							}
							else
							{
								print("No Enviamos: ");
							}
						}
						else
						{
							print("El ext es " + ext + " . No hacemos nada");
						}
					}
				}

				print("**************");
				// Runs the callback here if it was set before the broadcast; otherwise SetCallback
				// runs it later, since state becomes ENDED.
				if (!callbackExecuted && runnableCallback != null)
				{
					runnableCallback.run();
					callbackExecuted = true;
				}
				state = State.ENDED;
			}
		}
		catch (Exception ex)
		{
			// Records the exception class and message for the callback to inspect; String.valueOf
			// turns a null message into "null".
			if (table == null)
				table = new Hashtable<String, String>();
			table.put("exception", ex.getClass().getName());
			table.put("exceptionmsg", String.valueOf(ex.getMessage()));
			// With no callback set, callbackExecuted stays false, so SetCallback will run it later
			// once state is ENDED.
			if (state != State.ENDED && runnableCallback != null)
			{
				state = State.ENDED;
				runnableCallback.run();
				callbackExecuted = true;
			}
			state = State.ENDED;
		}
	} //onReceive


	private void SplitAndFill(String campaign, Hashtable<String,String> table)
	{
		// An empty referrer yields one empty part, which ParseAndAdd logs and skips.
		String[] parts = campaign.split("&");
		for (int i=0; i<parts.length; i++)
		{
			ParseAndAdd(parts[i], table);
		}
	}


	private void ParseAndAdd(String parameter, Hashtable<String,String> table)
	{
		// Limit 2 keeps further = signs in the value, so a=b=c gives key a and value b=c.
		String[] parts = parameter.split("=", 2);
		if (parts.length != 2)
		{
			print("ParseAndAdd - parts length != 2 for string \"" + parameter + "\"");
		}
		else
		{
			Parameter p = new Parameter(parts[0], parts[1]);
			p = decode(p);
			// The Base64-decoded ext_params value holds more &-separated pairs, added to the same
			// table, recursing for nested ext_params.
			if (p.key.equals("ext_params"))
			{
				String decoded = decode64(p.value);
				SplitAndFill(decoded, table);
			}
			else
			{
				// A later duplicate key overwrites the earlier value.
				table.put(p.key, p.value);
			}
		}
	}


	private Parameter decode(Parameter p)
	{
		// Only the value is URL-decoded; the key is matched as received.
		p.value = decodeUrl(p.value);
		if (p.key.matches(bscPattern))
		{
			String onlyKey = p.key.replaceAll(bscPattern, "$1");
			String decoded64 = decode64(p.value);
			p = new Parameter(onlyKey, decoded64);
		}
		return p;
	}


	private String decode64(String s)
	{
		// Bytes become a String in the platform default charset; Base64.decode throws on bad
		// input, which reaches onReceive's catch.
		return new String(Base64.decode(s, Base64.DEFAULT));
	}


	private String decodeUrl(String s)
	{
		// Returns an empty string if the charset is unsupported.
		String t = "";
		try
		{
			t = URLDecoder.decode(s, "UTF-8");
		}
		// This exception will never be raised since UTF-8 is allways supported
		catch (UnsupportedEncodingException ex)
		{
			ex.printStackTrace();
		}
		return t;
	}


	private void PrintTable(Hashtable<String,String> table)
	{
		print("**************");
		// Hashtable enumeration order is unspecified, so the log order may differ from the
		// referrer.
		Enumeration<String> enumKey = table.keys();
		String key;
		while(enumKey.hasMoreElements())
		{
			key = enumKey.nextElement();
			String val = table.get(key);
			print("Param: " + key + " \t " + val);
		}
	}

	private static void print(String msg)
	{
		Log.d("HYRef", msg);
	}

	static String GetIPAddress(Context context)
	{
		String ipaddr = "";
		// Always false, so the interface choice depends only on the connection type.
		boolean preferIPv4 = false;
		try
		{
			// On wifi only the wlan0 interface is considered
			boolean useIPv4 = true;
			String connectionType = GetConnectionType(context);
			if (preferIPv4 || connectionType.equals("wifi"))
			{
				useIPv4 = true;
			}
			else
			{
				useIPv4 = false;
			}

			List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface intf : interfaces)
			{
				// On wifi only wlan0 is scanned; on any other type, including none, every
				// interface is scanned.
				if ((!useIPv4) || ((useIPv4) && (intf.getName().equals("wlan0"))))
				{
					List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
					for (InetAddress addr : addrs)
					{
						// The first matching address is returned and may be IPv4 or IPv6 despite
						// the useIPv4 name.
						if ((!addr.isLoopbackAddress()) && (intf.isUp()))
						{
							ipaddr = addr.getHostAddress();
							return ipaddr;
						}
					}
				}
			}
		}
		catch (SocketException ex)
		{
			print("Can't get ip address: " + ex.getMessage());
		}
		return ipaddr;
	}


	static String GetConnectionType(Context context)
	{
		// Stays "none" when context is null or no network is connected or connecting.
		String strNetworkType = "none";
		if (context != null)
		{
			ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
			if ((activeNetwork != null) && (activeNetwork.isConnectedOrConnecting()))
			{
				int networkType = activeNetwork.getType();
				switch (networkType)
				{
					case ConnectivityManager.TYPE_ETHERNET:
						strNetworkType = "ethernet";
						break;
					case ConnectivityManager.TYPE_WIFI:
						strNetworkType = "wifi";
						break;
					case ConnectivityManager.TYPE_BLUETOOTH:
						strNetworkType = "bluetooth";
						break;
					case ConnectivityManager.TYPE_WIMAX:
						strNetworkType = "wimax";
						break;
					case ConnectivityManager.TYPE_MOBILE:
					case ConnectivityManager.TYPE_MOBILE_MMS:
					case ConnectivityManager.TYPE_MOBILE_SUPL:
					case ConnectivityManager.TYPE_MOBILE_DUN:
					case ConnectivityManager.TYPE_MOBILE_HIPRI:
						strNetworkType = "mobile";
						break;
					case ConnectivityManager.TYPE_VPN:
						strNetworkType = "vpn";
						break;
					case ConnectivityManager.TYPE_DUMMY:
						strNetworkType = "dummy";
						break;
					default:
						strNetworkType = "other";
				}
			}
		}

		return strNetworkType;
	}
}
