// Stand-in for the Facebook Audience Network SDK (com.facebook.ads.InterstitialAd). With no network
// loadAd answers the listener with onError(ad, network error) on the main thread, the ad never
// loads, and show() returns false without showing anything. After destroy() no callback is sent.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class InterstitialAd implements Ad
{
	private static final String TAG = "FacebookAds";

	private final String placementId;
	private InterstitialAdListener listener = null;

	public InterstitialAd(Context context, String placementId)
	{
		this.placementId = placementId;
	}

	public void setAdListener(InterstitialAdListener listener)
	{
		this.listener = listener;
	}

	public void loadAd()
	{
		Log.d(TAG, "InterstitialAd.loadAd " + placementId + ": no network, load fails");
		final InterstitialAd ad = this;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				InterstitialAdListener l = listener;
				if (l != null)
				{
					l.onError(ad, AdError.NETWORK_ERROR);
				}
			}
		});
	}

	public boolean show()
	{
		Log.d(TAG, "InterstitialAd.show " + placementId + ": ad not loaded");
		return false;
	}

	public void destroy()
	{
		Log.d(TAG, "InterstitialAd.destroy " + placementId);
		listener = null;
	}
}
