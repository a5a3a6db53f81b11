// Stand-in for the IronSource (Supersonic) SDK (com.ironsource.mediationsdk.IronSource): the static
// entry point. With no network and no fill nothing ever becomes available: after init the rewarded
// video listener hears onRewardedVideoAvailabilityChanged(false) and the offerwall listener
// onOfferwallAvailable(false); isInterstitialReady, isRewardedVideoAvailable and isOfferwallAvailable
// answer false; loadInterstitial answers onInterstitialAdLoadFailed; each show* answers its
// show-failed callback. Nothing is capped. Callbacks are posted to the main thread and go to the
// listener registered at the time they are delivered (the SDK keeps one listener per ad format).
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.OfferwallListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

public class IronSource
{
	private static final String TAG = "IronSource";

	private static final int ERROR_NO_INTERNET = 520;
	private static final int ERROR_NO_ADS_TO_SHOW = 509;

	private static RewardedVideoListener rewardedVideoListener = null;
	private static InterstitialListener interstitialListener = null;
	private static OfferwallListener offerwallListener = null;

	private static void post(Runnable r)
	{
		new Handler(Looper.getMainLooper()).post(r);
	}

	public static void setUserId(String userId)
	{
		Log.d(TAG, "setUserId " + userId);
	}

	public static void init(Activity activity, String appKey)
	{
		Log.d(TAG, "init appKey=" + appKey + ": no network, no ad becomes available");
		post(new Runnable() {
			public void run() {
				RewardedVideoListener rv = rewardedVideoListener;
				if (rv != null)
				{
					rv.onRewardedVideoAvailabilityChanged(false);
				}
				OfferwallListener ow = offerwallListener;
				if (ow != null)
				{
					ow.onOfferwallAvailable(false);
				}
			}
		});
	}

	public static void setInterstitialListener(InterstitialListener listener)
	{
		interstitialListener = listener;
	}

	public static void setRewardedVideoListener(RewardedVideoListener listener)
	{
		rewardedVideoListener = listener;
	}

	public static void setOfferwallListener(OfferwallListener listener)
	{
		offerwallListener = listener;
	}

	public static void onResume(Activity activity)
	{
		Log.d(TAG, "onResume");
	}

	public static void onPause(Activity activity)
	{
		Log.d(TAG, "onPause");
	}

	// Rewarded video

	public static boolean isRewardedVideoAvailable()
	{
		return false;
	}

	public static boolean isRewardedVideoPlacementCapped(String placementName)
	{
		return false;
	}

	public static void showRewardedVideo()
	{
		Log.d(TAG, "showRewardedVideo: no video available");
		post(new Runnable() {
			public void run() {
				RewardedVideoListener rv = rewardedVideoListener;
				if (rv != null)
				{
					rv.onRewardedVideoAdShowFailed(new IronSourceError(ERROR_NO_ADS_TO_SHOW, "Rewarded Video - no ads to show"));
				}
			}
		});
	}

	// Interstitial

	public static boolean isInterstitialReady()
	{
		return false;
	}

	public static boolean isInterstitialPlacementCapped(String placementName)
	{
		return false;
	}

	public static void loadInterstitial()
	{
		Log.d(TAG, "loadInterstitial: no network, load fails");
		post(new Runnable() {
			public void run() {
				InterstitialListener il = interstitialListener;
				if (il != null)
				{
					il.onInterstitialAdLoadFailed(new IronSourceError(ERROR_NO_INTERNET, "Interstitial - no internet connection"));
				}
			}
		});
	}

	public static void showInterstitial()
	{
		Log.d(TAG, "showInterstitial: no interstitial loaded");
		post(new Runnable() {
			public void run() {
				InterstitialListener il = interstitialListener;
				if (il != null)
				{
					il.onInterstitialAdShowFailed(new IronSourceError(ERROR_NO_ADS_TO_SHOW, "Interstitial - no ads to show"));
				}
			}
		});
	}

	// Offerwall

	public static boolean isOfferwallAvailable()
	{
		return false;
	}

	public static void showOfferwall()
	{
		Log.d(TAG, "showOfferwall: no offerwall available");
		post(new Runnable() {
			public void run() {
				OfferwallListener ow = offerwallListener;
				if (ow != null)
				{
					ow.onOfferwallShowFailed(new IronSourceError(ERROR_NO_ADS_TO_SHOW, "Offerwall - no ads to show"));
				}
			}
		});
	}
}
