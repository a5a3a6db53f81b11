// Stand-in for the Tenjin SDK (com.tenjin.android.TenjinSDK): one instance per api key; connect()
// would report the app's open to Tenjin's server, but with no network it sends nothing and only
// logs.
package com.tenjin.android;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;

public class TenjinSDK
{
	private static final String TAG = "TenjinSDK";

	private static final HashMap<String, TenjinSDK> instances = new HashMap<String, TenjinSDK>();

	private final String apiKey;

	private TenjinSDK(String apiKey)
	{
		this.apiKey = apiKey;
	}

	public static synchronized TenjinSDK getInstance(Context context, String apiKey)
	{
		TenjinSDK instance = instances.get(apiKey);
		if (instance == null)
		{
			instance = new TenjinSDK(apiKey);
			instances.put(apiKey, instance);
		}
		return instance;
	}

	public void connect()
	{
		Log.d(TAG, "connect apiKey=" + apiKey + ": no network, nothing sent");
	}
}
