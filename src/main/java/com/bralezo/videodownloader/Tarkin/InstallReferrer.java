/*
 * Turns install referrer data into a Firebase Analytics install event. Init keeps one shared
 * instance, stores the context and analytics object, and registers the instance as
 * InstallReferrerReceiver's callback. run, invoked through that callback, copies the receiver's
 * key/value table into a Bundle, sets a source user property and a random user ID, and logs the
 * event.
 */
package com.bralezo.videodownloader.Tarkin;

import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;

import com.BriveNor.Plugin.InstallReferrerReceiver;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Hashtable;
import java.util.Random;

public class InstallReferrer implements Runnable
{
    static InstallReferrer instance;
    static Context context;
    static FirebaseAnalytics firebase;

    boolean installSent = false;

    public static void Init(Context context_, FirebaseAnalytics firebase_)
    {
        if(instance==null)
        {
            instance = new InstallReferrer();
        }

        context = context_;
        firebase = firebase_;

        InstallReferrerReceiver unityRec = InstallReferrerReceiver.instance();
        unityRec.SetCallback(instance);
    }

    @Override
    public void run()
    {
        Hashtable<String,String> table = new Hashtable<>();
        Bundle params = new Bundle();

        try
        {
            InstallReferrerReceiver unityRec = InstallReferrerReceiver.instance();
            String[] keys = unityRec.GetKeys();
            table = unityRec.GetTable();

            for(int i=0;i<keys.length;++i)
            {
                String key = keys[i];
                String val = table.get(key);

                // The kp value is split into 30-character params. For example, length 65 gives
                // count 2, so kp_0 holds chars 0-29 and kp_1 holds 30-59, then the remainder check
                // adds kp_2 with chars 60-64. Length 60 gives only kp_0 and kp_1, and an empty
                // value adds nothing.
                if(key.equals("kp"))
                {
                    int maxLen = 30;

                    int part = 0;
                    int count = val.length() / maxLen;
                    for(;part<count;++part)
                    {
                        int start = part*maxLen;
                        int end = (part+1)*maxLen;
                        String subkey = "kp_"+part;
                        String subval = val.substring(start,end);

                        params.putString(subkey,subval);
                    }

                    if(val.length()%maxLen!=0)
                    {
                        int start = part*maxLen;
                        int end = val.length();
                        String subkey = "kp_"+part;
                        String subval = val.substring(start,end);

                        params.putString(subkey,subval);
                    }
                }
                else
                {
                    params.putString(key, val);
                }
            }

            //resend params as user property
            if(params.containsKey("source"))
            {
                String source = params.getString("source");
                firebase.setUserProperty("source",source);
            }

            long timestamp = System.currentTimeMillis();
            // The ID's character codes are summed and added to the current time to seed Random.
            // The user ID is therefore a random long in hex prefixed with T, not the device ID
            // itself.
            String ID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

            int hash = 0;
            for(int i=0;i<ID.length();++i)
            {
                hash += ID.charAt(i);
            }

            long seed = timestamp + hash;
            Random rand = new Random(seed);
            String ID2 = String.format("T%X",rand.nextLong());

            firebase.setUserId(ID2);
            firebase.logEvent("install",params);
            installSent = true;
        }
        catch (Exception ex)
        {
            table.put("javaexception",ex.getClass().getName());
            table.put("javaexceptionmsg",String.valueOf(ex.getMessage()));

            // Any exception, such as a null value or context, still logs the install event with
            // whatever params were copied before the failure.
            if(!installSent)
            {
                firebase.logEvent("install", params);
            }
        }
    }
}
