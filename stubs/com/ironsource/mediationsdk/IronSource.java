// Stand-in for the IronSource (Supersonic) SDK (com.ironsource.mediationsdk.IronSource): the static
// entry point. After init, rewarded video becomes available (onRewardedVideoAvailabilityChanged(true))
// and showRewardedVideo plays to the end: opened, started, ended, rewarded (with the Placement shown:
// the one named, or the default one for no name), closed. loadInterstitial answers
// onInterstitialAdReady, and a ready interstitial's show answers opened, show succeeded, then closed;
// a show with nothing ready answers its show-failed callback. Each show logs the placement named. The
// offerwall stays unavailable (onOfferwallAvailable(false)). Nothing is capped. Callbacks are posted
// to the main thread and go to the listener registered at the time they are delivered (the SDK keeps
// one listener per ad format).
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.OfferwallListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

public class IronSource
{
	private static final String TAG = "IronSource";

	private static final int ERROR_NO_ADS_TO_SHOW = 509;

	private static boolean rewardedVideoAvailable = false;
	private static boolean interstitialReady = false;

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
		Log.d(TAG, "init appKey=" + appKey + ": rewarded video becomes available");
		post(new Runnable() {
			public void run() {
				rewardedVideoAvailable = true;
				RewardedVideoListener rv = rewardedVideoListener;
				if (rv != null)
				{
					rv.onRewardedVideoAvailabilityChanged(true);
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
		return rewardedVideoAvailable;
	}

	public static boolean isRewardedVideoPlacementCapped(String placementName)
	{
		return false;
	}

	public static void showRewardedVideo(final String placementName)
	{
		Log.d(TAG, "showRewardedVideo " + placementName + ": " + (rewardedVideoAvailable ? "plays to the end" : "no video available"));
		final boolean plays = rewardedVideoAvailable;
		post(new Runnable() {
			public void run() {
				RewardedVideoListener rv = rewardedVideoListener;
				if (rv == null)
				{
					return;
				}
				if (!plays)
				{
					rv.onRewardedVideoAdShowFailed(new IronSourceError(ERROR_NO_ADS_TO_SHOW, "Rewarded Video - no ads to show"));
					return;
				}
				rv.onRewardedVideoAdOpened();
				rv.onRewardedVideoAdStarted();
				rv.onRewardedVideoAdEnded();
				rv.onRewardedVideoAdRewarded(new Placement(placementName != null ? placementName : "DefaultRewardedVideo", "Virtual Item", 1));
				rv.onRewardedVideoAdClosed();
			}
		});
	}

	// Interstitial

	public static boolean isInterstitialReady()
	{
		return interstitialReady;
	}

	public static boolean isInterstitialPlacementCapped(String placementName)
	{
		return false;
	}

	public static void loadInterstitial()
	{
		Log.d(TAG, "loadInterstitial: ready");
		post(new Runnable() {
			public void run() {
				interstitialReady = true;
				InterstitialListener il = interstitialListener;
				if (il != null)
				{
					il.onInterstitialAdReady();
				}
			}
		});
	}

	public static void showInterstitial(String placementName)
	{
		Log.d(TAG, "showInterstitial " + placementName + ": " + (interstitialReady ? "shows to the end" : "no interstitial loaded"));
		final boolean shows = interstitialReady;
		interstitialReady = false;
		post(new Runnable() {
			public void run() {
				InterstitialListener il = interstitialListener;
				if (il == null)
				{
					return;
				}
				if (!shows)
				{
					il.onInterstitialAdShowFailed(new IronSourceError(ERROR_NO_ADS_TO_SHOW, "Interstitial - no ads to show"));
					return;
				}
				il.onInterstitialAdOpened();
				il.onInterstitialAdShowSucceeded();
				il.onInterstitialAdClosed();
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
