// Stand-in for the Facebook Audience Network SDK (com.facebook.ads.InterstitialAd). loadAd answers
// the listener with onAdLoaded on the main thread. show() of a loaded ad returns true and plays it to
// the end: onInterstitialDisplayed, onLoggingImpression, then onInterstitialDismissed; an ad not
// loaded returns false and shows nothing. After destroy() no callback is sent.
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
	private boolean loaded = false;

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
		Log.d(TAG, "InterstitialAd.loadAd " + placementId + ": loaded");
		final InterstitialAd ad = this;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				loaded = true;
				InterstitialAdListener l = listener;
				if (l != null)
				{
					l.onAdLoaded(ad);
				}
			}
		});
	}

	public boolean show()
	{
		Log.d(TAG, "InterstitialAd.show " + placementId + (loaded ? ": shows to the end" : ": ad not loaded"));
		if (!loaded)
		{
			return false;
		}
		loaded = false;
		final InterstitialAd ad = this;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				InterstitialAdListener l = listener;
				if (l != null)
				{
					l.onInterstitialDisplayed(ad);
					l.onLoggingImpression(ad);
					l.onInterstitialDismissed(ad);
				}
			}
		});
		return true;
	}

	public void destroy()
	{
		Log.d(TAG, "InterstitialAd.destroy " + placementId);
		listener = null;
	}
}
