// Stand-in for the Facebook Audience Network SDK (com.facebook.ads.RewardedVideoAd). loadAd answers
// the listener with onAdLoaded on the main thread, after which isAdLoaded() is true. show() of a
// loaded ad returns true and plays it to the end: onLoggingImpression, onRewardedVideoCompleted,
// onRewardServerSuccess (the reward data is only held here), then onRewardedVideoClosed; an ad not
// loaded returns false and shows nothing. After destroy() no callback is sent.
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
	private boolean loaded = false;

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
		Log.d(TAG, "RewardedVideoAd.loadAd " + placementId + " (" + rewardData + "): loaded");
		final RewardedVideoAd ad = this;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				loaded = true;
				S2SRewardedVideoAdListener l = listener;
				if (l != null)
				{
					l.onAdLoaded(ad);
				}
			}
		});
	}

	public boolean isAdLoaded()
	{
		return loaded;
	}

	public boolean show()
	{
		Log.d(TAG, "RewardedVideoAd.show " + placementId + (loaded ? ": plays to the end" : ": ad not loaded"));
		if (!loaded)
		{
			return false;
		}
		loaded = false;
		final RewardedVideoAd ad = this;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				S2SRewardedVideoAdListener l = listener;
				if (l != null)
				{
					l.onLoggingImpression(ad);
					l.onRewardedVideoCompleted();
					l.onRewardServerSuccess();
					l.onRewardedVideoClosed();
				}
			}
		});
		return true;
	}

	public void destroy()
	{
		Log.d(TAG, "RewardedVideoAd.destroy " + placementId);
		listener = null;
	}
}
