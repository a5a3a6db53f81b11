// Stand-in for the AdColony SDK (com.adcolony.sdk): the static entry point. configure records the
// app id, options and zones locally and answers true for valid arguments. requestInterstitial for a
// zone given to configure answers onRequestFilled with an ad that has not expired (see
// AdColonyInterstitial for its show); any other zone answers onRequestNotFilled. Callbacks are
// posted on the main looper.
package com.adcolony.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Arrays;
import java.util.List;

public class AdColony
{
	private static final String TAG = "AdColony";

	private static AdColonyAppOptions appOptions = null;
	private static List<String> zoneIds = null;
	private static AdColonyRewardListener rewardListener = null;

	public static boolean configure(Activity activity, AdColonyAppOptions options, String appId, String[] zones)
	{
		if (activity == null || appId == null || appId.isEmpty() || zones == null || zones.length == 0)
		{
			Log.e(TAG, "configure failed: missing activity, app id or zones");
			return false;
		}
		appOptions = (options != null) ? options : new AdColonyAppOptions();
		zoneIds = Arrays.asList(zones);
		Log.d(TAG, "configure appId=" + appId + " zones=" + zoneIds);
		return true;
	}

	public static AdColonyAppOptions getAppOptions()
	{
		// Null until configure has succeeded.
		return appOptions;
	}

	public static void setAppOptions(AdColonyAppOptions options)
	{
		Log.d(TAG, "setAppOptions");
		appOptions = options;
	}

	public static void setRewardListener(AdColonyRewardListener listener)
	{
		rewardListener = listener;
	}

	public static void requestInterstitial(final String zoneId, final AdColonyInterstitialListener listener, AdColonyAdOptions options)
	{
		final boolean valid = zoneId != null && !zoneId.isEmpty() && zoneIds != null && zoneIds.contains(zoneId);
		Log.d(TAG, "requestInterstitial zone=" + zoneId + (valid ? ": filled" : ": zone not configured, not filled"));
		if (listener != null)
		{
			post(new Runnable() {
				public void run() {
					if (valid)
					{
						listener.onRequestFilled(new AdColonyInterstitial(zoneId, listener));
					}
					else
					{
						listener.onRequestNotFilled(new AdColonyZone(zoneId, false));
					}
				}
			});
		}
	}

	static AdColonyRewardListener getRewardListener()
	{
		return rewardListener;
	}

	static void post(Runnable r)
	{
		new Handler(Looper.getMainLooper()).post(r);
	}
}
