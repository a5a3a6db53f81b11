/*
 * Adapts Facebook Audience Network interstitial, native and rewarded-video ads to the BBBNetwork
 * contract driven by BBBMediator. initReal reads placement_id from params and stores the user id.
 * load and show then branch on the type field, and results arrive later through the SDK listener
 * callbacks, which report load, show, click, dismissal and failure to BBBMediator. Interstitial
 * and rewarded ad objects are static, so all instances share them and each load replaces them.
 * Native ads are kept per instance, handed to BBBNativeAdManager once loaded, and have their
 * impressions and clicks forwarded back to the SDK as local broadcasts keyed by the SDK ad id.
 */
package com.dradavex.ads;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.NativeAd;
import com.facebook.ads.RewardData;
import com.facebook.ads.RewardedVideoAd;
import com.facebook.ads.S2SRewardedVideoAdListener;

import java.util.EnumSet;
import java.util.HashMap;

public class BBBFacebookAds extends BBBNetwork implements S2SRewardedVideoAdListener, AdListener, InterstitialAdListener
{
	private static String LOG_TAG = "BBBFacebookAds";

	/**
	 * Reset on each load and set only by onRewardedVideoCompleted. onRewardedVideoClosed reads it
	 * to choose between dismissed and showFailed.
	 */
	private boolean isVideoCompleted = false;
	private String placementId = null;
	private String bbbId;

	/**
	 * Static, so a load on any instance destroys and replaces the interstitial that another
	 * instance created.
	 */
	private static InterstitialAd interstitialAd = null;
	private static RewardedVideoAd rewardedAd = null;

	/**
	 * Kept so onAdLoaded can tell a native load apart from the other types by identity.
	 */
	private NativeAd nativeAd;
	private EnumSet<NativeAd.MediaCacheFlag> loadParams;
	
	public BBBFacebookAds()
	{
	}
	
	@Override
	public void initReal(String user)
	{
		if(BBBLogger.getLevel() >= 2) Log.d(LOG_TAG,"initFacebookAds");

		setPlacementId();
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			this.loadParams = EnumSet.of(NativeAd.MediaCacheFlag.NONE);
		 }
		
		// Later passed in RewardData on each rewarded load.
		bbbId = user;
	}

	@Override
	public void load(String param)
	{
		if(BBBLogger.getLevel() >= 2) Log.d(LOG_TAG,"load");
		isVideoCompleted = false;
		latencyTime = System.currentTimeMillis();
		
        // This check comes before the placement check, so an old OS reports unsupported even when
        // no placement id exists.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
        {
        	if(BBBLogger.getLevel() >= 3) Log.d(LOG_TAG, "android version too low");
			BBBMediator.loadFailed(this, BBBNetworkEvent.NETWORK_UNSUPPORTED_OS_VERSION);
            return;
        }
		if(placementId == null)
		{
			BBBNetworkEvent info = BBBNetworkEvent.NETWORK_MISSING_DATA;
			info.addData("reason", "missing placement id");
			BBBMediator.loadFailed(this, info);
		}
		else if(type == AdType.INTERSTITIAL)
		{
			//dispose of older ad
			if(interstitialAd != null)
			{
				interstitialAd.destroy();
				interstitialAd = null;
			}
			// Interstitial and rewarded ads are built with the Activity, while native ads below
			// use the Context.
			interstitialAd = new InterstitialAd(BBBAds.getActivity(), placementId);
			interstitialAd.setAdListener(this);
			interstitialAd.loadAd();
		}
		else if(type == AdType.NATIVE)
		{
			nativeAd =  new NativeAd(BBBAds.getContext(), placementId);
			nativeAd.setAdListener(this);
			nativeAd.loadAd(this.loadParams);
		}
		else if(type == AdType.REWARD)
		{
			// An already-loaded rewarded ad is reused and success is reported at once, without a
			// new request.
			if (rewardedAd != null && rewardedAd.isAdLoaded())
			{
				if(BBBLogger.getLevel() >= 3) Log.d(LOG_TAG, "rewardedVideoAlreadyLoaded");
                BBBMediator.loadSucceeded(this);
			}
			else
			{
				if (rewardedAd != null)
				{
					rewardedAd.destroy();
				}
				rewardedAd = new RewardedVideoAd(BBBAds.getActivity(), placementId);
				rewardedAd.setRewardData(new RewardData(bbbId, "0"));	//sending id, manage server-to-server
				rewardedAd.setAdListener(this);						//manage client callbacks
				rewardedAd.loadAd();
			}
		}
		else
		{
			// Types other than the three handled here fail immediately.
			BBBMediator.loadFailed(this, BBBNetworkEvent.NETWORK_UNKNOWN_AD_TYPE);
		}
	}

	@Override
	public void show(String param)
	{
		// Only interstitial and rewarded types have branches here, so a show for any other type
		// reports nothing to BBBMediator.
		if(BBBLogger.getLevel() >= 3) Log.d(LOG_TAG,"show");
		latencyTime = System.currentTimeMillis();
		if(Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB)
		{
			if(BBBLogger.getLevel() >= 3) Log.d(LOG_TAG, "android version too low");
			BBBMediator.showFailed(this, BBBNetworkEvent.NETWORK_UNSUPPORTED_OS_VERSION);
		}
		else if(placementId == null)
		{
			BBBNetworkEvent info = BBBNetworkEvent.NETWORK_MISSING_DATA;
			info.addData("reason", "missing placement id");
			BBBMediator.showFailed(this, info);
		}
		else if(type == AdType.INTERSTITIAL)
		{
			// An ad that is not loaded, such as one a later load has started, is refused by the SDK.
			if(interstitialAd != null)
			{
				// show() returning false becomes NETWORK_SHOW_FAILED. Success is reported later by
				// onInterstitialDisplayed, not here.
				if(!interstitialAd.show())
				{
					BBBMediator.showFailed(this, BBBNetworkEvent.NETWORK_SHOW_FAILED);
				}
			}
			else
			{
				BBBMediator.showFailed(this, BBBNetworkEvent.NETWORK_NOT_READY);
			}
		}
		else if(type == AdType.REWARD)
		{
			if(rewardedAd != null)
			{
				if (rewardedAd.isAdLoaded())
				{
					if(BBBLogger.getLevel() >= 3) Log.d(LOG_TAG, "rewardedAd.show");
					// Success is reported by onRewardedVideoCompleted and the outcome by
					// onRewardedVideoClosed, not here.
					rewardedAd.show();
				}
				else
				{
					BBBMediator.showFailed(this, BBBNetworkEvent.NETWORK_SHOW_FAILED);
				}
			}
			else
			{
				BBBMediator.showFailed(this, BBBNetworkEvent.NETWORK_NOT_READY);
			}
		}
	}
	
	
	
	private NativeAd getFbNativeAd(BBBNativeAd ad)
	{
		// The "fbnativead" key must match the one onAdLoaded stores. A missing entry gives null,
		// which the callers log as an error.
		NativeAd fbAd = (NativeAd)ad.getAdvertiserData().get("fbnativead");
		return fbAd;
	}
	
	
	
	@Override
	public void onNativeAdImpression(BBBNativeAd ad)
	{
        //get fb ad object from bbb ad object
		NativeAd fbNativeAd = getFbNativeAd(ad);	
		if (fbNativeAd == null)
		{
 			Log.e(LOG_TAG,"impression was registered for placement: " + ad.getPlacementName() + " id: " + ad.getUniqueId() + " but FBNativeAd object was not found");
		}
		else
		{
	    	// The action is the prefix plus the SDK ad id. For example, id "123" gives
	    	// "com.facebook.ads.native.impression:123". LocalBroadcastManager delivers it only
	    	// within this app.
	    	Intent intent = new Intent("com.facebook.ads.native.impression:" + fbNativeAd.getId());
	    	LocalBroadcastManager.getInstance(BBBAds.getContext()).sendBroadcast(intent);
	    	if(BBBLogger.getLevel() >= 3) Log.d(LOG_TAG,"impression was registered for placement: " + ad.getPlacementName() + " id: " + ad.getUniqueId());
	    	
		}
	}
	
	@Override
	public void onNativeAdClick(BBBNativeAd ad)
	{
		//get fb ad object
		NativeAd fbNativeAd = getFbNativeAd(ad);	
		if (fbNativeAd == null)
		{
 			Log.e(LOG_TAG,"click was registered for placement: " + ad.getPlacementName() + " id: " + ad.getUniqueId() + " but FBNativeAd object was not found");
		}
		else
		{
	    	Intent intent = new Intent("com.facebook.ads.native.click:" + fbNativeAd.getId());
	    	LocalBroadcastManager.getInstance(BBBAds.getContext()).sendBroadcast(intent);
	    	if(BBBLogger.getLevel() >= 3) Log.d(LOG_TAG,"click was registered for placement: " + ad.getPlacementName() + " id: " + ad.getUniqueId());
		}
	}
	
	/**
	 * Static cleanup of the shared interstitial and rewarded ads. Per-instance native ads are not
	 * touched.
	 */
	public static void onDestroy()
	{
		if(interstitialAd != null)
		{
			interstitialAd.destroy();
		}
		if(rewardedAd != null)
		{
			rewardedAd.destroy();
		}
	}

	/**
	 * A finished download (BBBDownloadReceiver through BBBMediator.onReceive) goes to the native
	 * ad manager, which is waiting for the images of this network's native ads.
	 */
	public static void onReceive(Context context, Intent intent)
	{
		BBBNativeAdManager.getInstance().onDownloadComplete(context, intent);
	}

	private void setPlacementId()
	{
		// Without the key placementId is null, and every later load and show fails with
		// NETWORK_MISSING_DATA. This is why initReal must run before load.
		if (params.containsKey("placement_id"))
		{
			placementId = params.get("placement_id");
		}
		else
		{
			placementId = null;
		}
	}

	
	@Override
	public void onError(Ad ad, AdError error)
	{
		if(BBBLogger.getLevel() >= 3) Log.d(LOG_TAG, "onError: " + error.getErrorMessage());
		// Every SDK error reaching this listener is reported to BBBMediator as a load failure.
		BBBNetworkEvent info = BBBNetworkEvent.NETWORK_ERROR_CALLBACK;
		info.addData("errorCode", String.valueOf(error.getErrorCode()));
		info.addData("errorMsg", error.getErrorMessage());
		BBBMediator.loadFailed(this, info);
	}

	@Override
	public void onAdLoaded(Ad ad)
	{
		if(BBBLogger.getLevel() >= 3) Log.d(LOG_TAG, "onAdLoaded");
		
		// Interstitial and rewarded loads do not match the native object and so take the else
		// branch.
		if (ad == this.nativeAd)
		{
	    	if(BBBLogger.getLevel() >= 3) Log.d(LOG_TAG, "nativeAd loaded");
				
			// This map travels with the created native ad so getFbNativeAd can recover the SDK
			// object on a later impression or click.
			HashMap<String, Object> advertiserNativeAdObjects = new HashMap<String, Object>();
			advertiserNativeAdObjects.put("fbnativead", ad);
			
			if (BBBLogger.getLevel() >= 3)
			   Log.d(LOG_TAG, "imgUrl:" + ((NativeAd) ad).getAdIcon().getUrl());
			if (BBBLogger.getLevel() >= 3)
				Log.d(LOG_TAG, "coverUrl:" + ((NativeAd) ad).getAdCoverImage().getUrl());
			
			// A native load reaches BBBMediator through BBBNativeAdManager rather than through
			// loadSucceeded here.
			BBBNativeAdManager.createNativeAd(
					this,
					placement,
					((NativeAd) ad).getAdTitle(),
					((NativeAd) ad).getAdBody(),
					((NativeAd) ad).getAdCoverImage().getUrl(),
					((NativeAd) ad).getAdIcon().getUrl(),
					((NativeAd) ad).getAdCallToAction(),
					advertiserNativeAdObjects);
			
		}
		else
		{
			BBBMediator.loadSucceeded(this);
		}

	}

	@Override
	public void onAdClicked(Ad ad)
	{
 		if(BBBLogger.getLevel() >= 3) Log.d(LOG_TAG, "onAdClicked");
 		// Clicks on any ad type are reported with an empty string.
 		BBBMediator.adClicked(this, "");
	}

	@Override
	public  void onInterstitialDisplayed(Ad ad)
	{
		if(BBBLogger.getLevel() >= 3) Log.d(LOG_TAG, "onInterstitialDisplayed");
		BBBMediator.showSucceeded(this);
	}

	@Override
	public void onInterstitialDismissed(Ad ad)
	{
		if(BBBLogger.getLevel() >= 3) Log.d(LOG_TAG, "onInterstitialDismissed");
		// Interstitial dismissal passes a null event, unlike the rewarded close below.
		BBBMediator.dismissed(this, null);
		// Destroyed and cleared so a later show reports not-ready until a new load.
		if(interstitialAd != null)
		{
			interstitialAd.destroy();
		}
		interstitialAd = null;
	}

	@Override
	public void onLoggingImpression(Ad ad)
	{
		// Only logged. Show success comes from onInterstitialDisplayed or
		// onRewardedVideoCompleted.
		if(BBBLogger.getLevel() >= 3) Log.d(LOG_TAG, "onLoggingImpression");
	}

	// callback for video-completed (not complete til over)
	@Override
	public void onRewardedVideoCompleted()
	{
		if(BBBLogger.getLevel() >= 3) Log.d(LOG_TAG, "onRewardedVideoCompleted");
		// The flag is set before the close callback reads it.
		isVideoCompleted = true;
		BBBMediator.showSucceeded(this);
	}

	@Override
	public void onRewardedVideoClosed()
	{
		if(BBBLogger.getLevel() >= 3) Log.d(LOG_TAG, "onRewardedVideoClosed");
		// Example: a user who closes the video halfway never triggers onRewardedVideoCompleted, so
		// the flag stays false and the close is reported as showFailed with
		// NETWORK_VIEW_INCOMPLETE.
		if(isVideoCompleted)
		{
			if(BBBLogger.getLevel() >= 3) Log.d(LOG_TAG, "video was fully watched");
			BBBMediator.dismissed(this, BBBNetworkEvent.NETWORK_VIEW_COMPLETE);
		}
		else
		{
			if(BBBLogger.getLevel() >= 3) Log.d(LOG_TAG, "video was prematurely dismissed");
			BBBMediator.showFailed(this, BBBNetworkEvent.NETWORK_VIEW_INCOMPLETE);
		}

	}

	@Override
	public void onRewardServerSuccess()
	{
		// Server-to-server reward results are only logged and are not passed to BBBMediator.
		if(BBBLogger.getLevel() >= 3) Log.d(LOG_TAG, "onRewardServerSuccess");
	}

	@Override
	public void onRewardServerFailed()
	{
		if(BBBLogger.getLevel() >= 3) Log.d(LOG_TAG, "onRewardServerFailed");
	}
}
