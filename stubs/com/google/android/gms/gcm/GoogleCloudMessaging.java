// Stand-in for Google Cloud Messaging (com.google.android.gms.gcm.GoogleCloudMessaging).
// register(senderIds) issues a registration id: a fresh random token the first time, stored per sender
// list in the SharedPreferences "GoogleCloudMessagingStandIn" of the given context's application, so the
// same install gets the same id back until unregister() drops them all. Both calls answer synchronously
// (the caller runs them in an AsyncTask); nothing goes over the network.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging
{
	private static final String LOG_TAG = "GoogleCloudMessaging";
	private static final String PREFS_NAME = "GoogleCloudMessagingStandIn";
	private static final String KEY_PREFIX = "regid:";

	private final Context context;

	private GoogleCloudMessaging(Context context)
	{
		Context app = context.getApplicationContext();
		this.context = app != null ? app : context;
	}

	public static GoogleCloudMessaging getInstance(Context context)
	{
		return new GoogleCloudMessaging(context);
	}

	public String register(String... senderIds) throws IOException
	{
		if (senderIds == null || senderIds.length == 0)
		{
			throw new IllegalArgumentException("No senderIds");
		}
		String key = KEY_PREFIX + String.join(",", senderIds);
		SharedPreferences prefs = prefs();
		String id = prefs.getString(key, null);
		if (id == null)
		{
			id = "APA91-" + UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "");
			prefs.edit().putString(key, id).commit();
			Log.i(LOG_TAG, "register(" + key.substring(KEY_PREFIX.length()) + "): new id " + id);
		}
		else
		{
			Log.i(LOG_TAG, "register(" + key.substring(KEY_PREFIX.length()) + "): same id " + id);
		}
		return id;
	}

	public void unregister() throws IOException
	{
		prefs().edit().clear().commit();
		Log.i(LOG_TAG, "unregister: ids dropped");
	}

	private SharedPreferences prefs()
	{
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
}
