// Stand-in for the Facebook Audience Network SDK (com.facebook.ads.RewardedVideoAd). With no network
// loadAd answers the listener with onError(ad, network error) on the main thread, isAdLoaded()
// stays false, and show() returns false without showing anything. After destroy() no callback is
// sent.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class RewardedVideoAd implements Ad
{
	private static final String TAG = "FacebookAds";

	private final String placementId;
	private S2SRewardedVideoAdListener listener = null;
	private RewardData rewardData = null;

	public RewardedVideoAd(Context context, String placementId)
	{
		this.placementId = placementId;
	}

	public void setRewardData(RewardData rewardData)
	{
		this.rewardData = rewardData;
	}

	public void setAdListener(S2SRewardedVideoAdListener listener)
	{
		this.listener = listener;
	}

	public void loadAd()
	{
		Log.d(TAG, "RewardedVideoAd.loadAd " + placementId + " (" + rewardData + "): no network, load fails");
		final RewardedVideoAd ad = this;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				S2SRewardedVideoAdListener l = listener;
				if (l != null)
				{
					l.onError(ad, AdError.NETWORK_ERROR);
				}
			}
		});
	}

	public boolean isAdLoaded()
	{
		return false;
	}

	public boolean show()
	{
		Log.d(TAG, "RewardedVideoAd.show " + placementId + ": ad not loaded");
		return false;
	}

	public void destroy()
	{
		Log.d(TAG, "RewardedVideoAd.destroy " + placementId);
		listener = null;
	}
}
