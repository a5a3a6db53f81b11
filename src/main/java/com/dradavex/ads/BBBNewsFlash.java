/*
 * Wraps the NewsFlash native ad library as a BBBNetwork and routes its delegate callbacks into one
 * of two reporting paths. An instance with reportToMediator set hands load, show, dismiss and
 * click outcomes to BBBMediator. Instances made on demand by the static entry points, one per
 * placement in nativeWrappers_, instead open and finalize reports in the "LoisLane" BBBReporter.
 * NewsFlash holds a single delegate, so each load or show repoints it at the calling instance, and
 * the load and image callbacks find the placement's loader through loaders_. onCreate sets the
 * reporter's type and key and initialises NewsFlash with the activity.
 */
package com.dradavex.ads;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.dradavex.newsflash.NativeAd;
import com.dradavex.newsflash.NativeAdManager;
import com.dradavex.newsflash.NewsFlash;
import com.dradavex.newsflash.NewsFlashDelegate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class BBBNewsFlash extends BBBNetwork implements NewsFlashDelegate
{
	private static final String LOG_TAG = "BBBNewsFlash";
	/**
	 * Wrappers made by getNewsFlashWrapper, at most one per placement compared case-insensitively;
	 * this class only adds to it and never removes entries.
	 */
	private static List<BBBNewsFlash> nativeWrappers_ = new ArrayList<BBBNewsFlash>();
	/**
	 * The instance whose load last asked for each placement. NewsFlash has one delegate, which the
	 * latest load or show points at, so the load callbacks of a placement go on to this instance.
	 */
	private static HashMap<String, BBBNewsFlash> loaders_ = new HashMap<String, BBBNewsFlash>();
	private int uniqueId;
	/**
	 * Chooses the reporting path: true sends outcomes to BBBMediator, false writes them to the
	 * LoisLane reporter. initReal sets it and loadNewsFlash clears it before each load.
	 */
	private boolean reportToMediator = false;


	@Override
	public void initReal(String userID)
	{
		if (BBBLogger.getLevel() >= Log.DEBUG)
		{
			Log.d(LOG_TAG, "init");
		}
		reportToMediator = true;
	}


	/**
	 * placementParams holds extra query parameters, not the placement name. The name is
	 * this.placement, which is why it is used for logging and the request.
	 */
	@Override
	public void load(String placementParams)
	{
		if (BBBLogger.getLevel() >= Log.DEBUG)
		{
			Log.d(LOG_TAG, "load: " + this.placement);
		}
		// Repoints NewsFlash callbacks at this instance before the request, and records it as the
		// placement's loader, so the results reach this wrapper's reporting path even after another
		// load repoints the delegate.
		loaders_.put(this.placement, this);
		NewsFlash.setDelegate(this);
		// Start time for the latency value that the reporter path adds once the result arrives.
		latencyTime = System.currentTimeMillis();
		String loadString = BBBMediator.paramsFromGame;

		// The query is the game params, then load_images=true, then the caller's params after an
		// '&' only when they are non-empty; "a=1" gives paramsFromGame + "&load_images=true&a=1",
		// and "" gives paramsFromGame + "&load_images=true".
		if(placementParams.equals(""))
		{
			loadString += "&load_images=true";
		}else
		{
			loadString += "&load_images=true&"+placementParams;
		}
		NewsFlash.requestJsonData(this.placement, loadString);
	}


	/**
	 * Returns the wrapper for the placement, creating and registering one by reflection when none
	 * matches. The new one is initialised with network name "NewsFlash" and the requested
	 * placement; on any exception it logs and returns null, which loadNewsFlash checks for.
	 */
	private static BBBNewsFlash getNewsFlashWrapper(String placement)
	{
		BBBNewsFlash ret = null;
		for (BBBNewsFlash b : nativeWrappers_)
		{
			if (b.placement.equalsIgnoreCase(placement))
			{
				ret = b;
				return ret;
			}
		}

		// If a wrapper wasn't found, make a new one
		try
		{
			ret = (BBBNewsFlash)Class.forName("com.dradavex.ads.BBBNewsFlash").newInstance();

			ret.init(
					"NewsFlash",
					placement,
					System.currentTimeMillis(),
					1,
					"0",
					"",
					null
			);

			nativeWrappers_.add(ret);
		} catch (Exception e) {
			Log.e(LOG_TAG, "Not able to create a new wrapper" + e.toString());
			ret = null;
		}
		return ret;
	}


	/**
	 * Entry point for a load outside mediation: clearing reportToMediator on the placement's
	 * wrapper sends this load's results to the LoisLane reporter.
	 */
	public static void loadNewsFlash(String placement, String placementParams)
	{
		BBBNewsFlash n = getNewsFlashWrapper(placement);
		if (n != null)
		{
			n.reportToMediator = false;
			n.load(placementParams);
		}
	}


	public static String getNativePlacementJson(String placement)
	{
		return NewsFlash.getNativePlacementJson(placement);
	}


	@Deprecated
	public static byte[] getNativeMainImgData(String placement, int index)
	{
		return NewsFlash.getNativeMainImgData(placement, index);
	}


	@Deprecated
	public static byte[] getNativeIconImgData(String placement, int index)
	{
		return NewsFlash.getNativeIconImgData(placement, index);
	}


	/**
	 * The argument is ignored; this.placement picks the ad, always the first cached one at index
	 * 0. A non-empty video URL plays the video, any other ad is shown as a native card, and no ad
	 * fails at once through showFailed with a reason.
	 */
	@Override
	public void show(String placement)
	{
		if (BBBLogger.getLevel() >= Log.DEBUG)
		{
			Log.d(LOG_TAG, "show: " + this.placement);
		}
		NewsFlash.setDelegate(this);
		latencyTime = System.currentTimeMillis();
		
		NativeAd ad = NewsFlash.getNativeAd(this.placement, 0);
		if (ad != null)
		{
			if (!ad.getVideoUrl().equals(""))
			{
				NewsFlash.showVideoForAd(ad);
			}
			else
			{
				NewsFlash.showNativeCardForAd(ad);
			}
		}
		else
		{
			BBBNetworkEvent event = BBBNetworkEvent.NETWORK_SHOW_FAILED;
			event.addData("reason", "show Call No Native Ads Found");
			showFailed(event);
		}
	}


	/**
	 * Mediated instances hand the event to BBBMediator. Otherwise a load report is opened if the
	 * placement has none, the latency since load() is added, and the report is finalized with an
	 * empty network name, so it gets no network field.
	 */
	public void loadFailed(BBBNetworkEvent event)
	{
		if (reportToMediator)
		{
			BBBMediator.loadFailed(this, event);
		}
		else
		{
			if (!BBBReporter.getReporter("LoisLane").hasOpenReport(this.placement))
			{
				BBBReporter.getReporter("LoisLane").createReport("load", this.placement);
			}
			event.addData("latency", String.valueOf(System.currentTimeMillis() - latencyTime));
			BBBReporter.getReporter("LoisLane").finalizeReport(this.placement, "", event);
		}
	}


	/**
	 * Same as loadFailed, except the report is finalized with this.name as its network.
	 */
	public void loadSucceeded(BBBNetworkEvent event)
	{
		if (reportToMediator)
		{
			BBBMediator.loadSucceeded(this);
		}
		else
		{
			if (!BBBReporter.getReporter("LoisLane").hasOpenReport(this.placement))
			{
				BBBReporter.getReporter("LoisLane").createReport("load", this.placement);
			}
			event.addData("latency", String.valueOf(System.currentTimeMillis() - latencyTime));
			BBBReporter.getReporter("LoisLane").finalizeReport(this.placement, this.name, event);
		}
	}


	/**
	 * On the reporter path the failure goes into the report's attempted list with the event's
	 * data, then the report is finalized with no network and no event, so its top level keeps only
	 * what createReport put there.
	 */
	public void showFailed(BBBNetworkEvent event)
	{
		if (reportToMediator)
		{
			BBBMediator.showFailed(this, event);
		}
		else
		{
			if (!BBBReporter.getReporter("LoisLane").hasOpenReport(this.placement))
			{
				BBBReporter.getReporter("LoisLane").createReport("show", this.placement);
			}
			event.addData("latency", String.valueOf(System.currentTimeMillis() - latencyTime));
			BBBReporter.getReporter("LoisLane").addAttemptedNetwork(this.placement, this.name, event);
			BBBReporter.getReporter("LoisLane").finalizeReport(this.placement, "", null);
		}
	}


	public void showSucceeded(BBBNetworkEvent event)
	{
		if (reportToMediator)
		{
			BBBMediator.showSucceeded(this);
		}
		else
		{
			if (!BBBReporter.getReporter("LoisLane").hasOpenReport(this.placement))
			{
				BBBReporter.getReporter("LoisLane").createReport("show", this.placement);
			}
			event.addData("latency", String.valueOf(System.currentTimeMillis() - latencyTime));
			BBBReporter.getReporter("LoisLane").finalizeReport(this.placement, this.name, event);
		}
	}


	public void dismissed(BBBNetworkEvent event)
	{
		if (reportToMediator)
		{
			BBBMediator.dismissed(this, event);
		}
		else
		{
			// Dismiss and click call createReport without checking hasOpenReport; createReport
			// does nothing when the placement already has an open report, so that earlier report
			// is the one finalized here.
			BBBReporter.getReporter("LoisLane").createReport("dismiss", this.placement);
			BBBReporter.getReporter("LoisLane").finalizeReport(this.placement, this.name, event);
		}
	}


	public void adClicked(BBBNetworkEvent event)
	{
		if (reportToMediator)
		{
			BBBMediator.adClicked(this, "");
		}
		else
		{
			BBBReporter.getReporter("LoisLane").createReport("clicked", this.placement);
			BBBReporter.getReporter("LoisLane").finalizeReport(this.placement, this.name, event);
		}
	}


	/**
	 * For a native ad the game displays itself: only ads without a video URL count. The
	 * impression, tagged with the ad's unique id, goes through the placement's wrapper, so its
	 * reportToMediator decides where it is recorded, and then NewsFlash is told.
	 */
	public static void reportNativeAdImpression(int ID, String placement)
	{
		BBBNewsFlash b = getNewsFlashWrapper(placement);

		NativeAd ad = NewsFlash.getNativeAdById(placement, ID);
		if (ad != null)
		{
			if (ad.getVideoUrl().equals(""))
			{
				BBBNetworkEvent event = BBBNetworkEvent.NATIVEAD_IMPRESSION;
				event.addData("id", String.valueOf(ad.getUniqueId()));
				b.showSucceeded(event);
				NewsFlash.reportNativeAdImpression(ID, placement);
			}
			else
			{
				Log.e(LOG_TAG, "BBBNewsFlash - reportShow Failed. This ad has a video URL.");
			}
		}
		else
		{
			Log.e(LOG_TAG, "BBBNewsFlash - reportShow Failed. No ad found for ID: " + ID);
		}
	}


	public static void reportNativeAdClick(int ID, String placement)
	{
		BBBNewsFlash b = getNewsFlashWrapper(placement);

		NativeAd ad = NewsFlash.getNativeAdById(placement, ID);
		if (ad != null)
		{
			if (ad.getVideoUrl().equals(""))
			{
				BBBNetworkEvent event = BBBNetworkEvent.NATIVEAD_CLICK;
				event.addData("id", String.valueOf(ad.getUniqueId()));
				b.adClicked(event);
				NewsFlash.reportNativeAdClick(ID, placement);
			}
			else
			{
				// For a video ad the click plays the video instead of being recorded as a click.
				NewsFlash.showVideoForAd(ad);
			}
		}
		else
		{
			Log.e(LOG_TAG, "BBBNewsFlash - reportClick Failed. No ad found for ID: " + ID);
		}
	}


	/**
	 * The type and key set here are what flushEventCache passes to BBBAds.sendReport for every
	 * LoisLane report.
	 */
	public static void onCreate()
	{
		if (BBBLogger.getLevel() >= Log.DEBUG)
		{
			Log.d(LOG_TAG, "onCreate");
		}
		BBBReporter.getReporter("LoisLane").setType("news_report");
		BBBReporter.getReporter("LoisLane").setKey("news_data");
		NewsFlash.init(BBBAds.getActivity());
	}


	/**
	 * A finished download (BBBDownloadReceiver through BBBMediator.onReceive) goes to the NewsFlash
	 * ad manager, which is waiting for its images.
	 */
	public static void onReceive(Context context, Intent intent)
	{
		NativeAdManager.getInstance().onDownloadComplete(context, intent);
	}


	/**
	 * The instance that loaded the placement, or this one if none did.
	 */
	private BBBNewsFlash loaderOf(String placement)
	{
		BBBNewsFlash b = loaders_.get(placement);
		return b != null ? b : this;
	}


	@Override
	public void onShowFailed(String eventName, JSONObject data)
	{
		try
		{
			if (BBBLogger.getLevel() >= Log.DEBUG)
			{
				Log.d(LOG_TAG, "onShowFailed with eventName: " + eventName + " and data: " + data);
			}
			// valueOf throws for an event name with no matching constant; the catch logs and drops
			// it, and any exception from the reporting call below lands in the same catch. Show,
			// dismiss and click callbacks report on this, the instance the delegate points at, not
			// through loaderOf.
			BBBNetworkEvent event = BBBNetworkEvent.valueOf(eventName);
			event.addJSONData(data);
			showFailed(event);
		}
		catch (Exception e)
		{
			Log.e(LOG_TAG, "onShowFailed eventName does not exist: " + eventName);
		}
	}


	@Override
	public void onShowSucceeded(String eventName, JSONObject data)
	{
		try
		{
			if (BBBLogger.getLevel() >= Log.DEBUG)
			{
				Log.d(LOG_TAG, "onShowSucceeded with eventName: " + eventName + " and data: " + data);
			}
			BBBNetworkEvent event = BBBNetworkEvent.valueOf(eventName);
			event.addJSONData(data);
			showSucceeded(event);
		}
		catch (Exception e)
		{
			Log.e(LOG_TAG, "onShowSucceeded eventName does not exist: " + eventName);
		}
	}


	@Override
	public void onDismissed(String eventName, JSONObject data)
	{
		try
		{
			if (BBBLogger.getLevel() >= Log.DEBUG)
			{
				Log.d(LOG_TAG, "onDismissed with eventName: " + eventName + " and data: " + data);
			}
			BBBNetworkEvent event = BBBNetworkEvent.valueOf(eventName);
			event.addJSONData(data);
			dismissed(event);
		}
		catch (Exception e)
		{
			Log.e(LOG_TAG, "onDismissed eventName does not exist: " + eventName);
		}
	}


	@Override
	public void onAdClicked(String eventName, JSONObject data)
	{
		try
		{
			if (BBBLogger.getLevel() >= Log.DEBUG)
			{
				Log.d(LOG_TAG, "onAdClicked with eventName: " + eventName + " and data: " + data);
			}
			BBBNetworkEvent event = BBBNetworkEvent.valueOf(eventName);
			event.addJSONData(data);
			adClicked(event);
		}
		catch (Exception e)
		{
			Log.e(LOG_TAG, "onAdClicked eventName does not exist: " + eventName);
		}
	}


	@Override
	public void onJsonDataDownloaded(String placement)
	{
		// Only forwards to BBBAds; the load outcome is reported when all images finish, in
		// onImageDataDownloadComplete.
		BBBAds.newsFlashJsonDataDownloaded(placement);
	}


	@Override
	public void onJsonDataFailed(String placement, String errorMsg)
	{
		BBBAds.newsFlashJsonDataFailed(placement, errorMsg);

		BBBNetworkEvent event = BBBNetworkEvent.NETWORK_LOAD_FAILED;
		event.addData("reason", "network error, JSON data could not be downloaded");
		event.addData("errorMsg", errorMsg);
		// Reported on the instance that loaded the placement, or this one if none did.
		loaderOf(placement).loadFailed(event);
	}


	@Override
	public void onImageDataDownloaded(String placement, int index)
	{
		BBBAds.newsFlashImageDataDownloaded(placement, index);
		BBBNewsFlash b = loaderOf(placement);

		// Each image result only adds an attempted-network entry to the open load report;
		// loadSucceeded or loadFailed on the same instance finalizes it later. Mediated instances
		// record nothing here.
		if (!b.reportToMediator)
		{
			// We report the image in the event of it being loaded via LoisLane.load
			if (!BBBReporter.getReporter("LoisLane").hasOpenReport(b.placement))
			{
				BBBReporter.getReporter("LoisLane").createReport("load", b.placement);
			}
			BBBNetworkEvent event = BBBNetworkEvent.NATIVEAD_IMAGE_LOAD;
			// Looks the ad up by the placement of the instance that loaded it.
			NativeAd ad = NewsFlash.getNativeAd(b.placement, index);
			if (ad != null)
			{
				event.addData("id", String.valueOf(ad.getUniqueId()));
			}
			BBBReporter.getReporter("LoisLane").addAttemptedNetwork(b.placement, b.name, event);
		}
	}


	@Override
	public void onImageDataFailed(String placement, int index, String errorMsg)
	{
		if (BBBLogger.getLevel() >= Log.DEBUG)
		{
			Log.d(LOG_TAG, "onImageDataFailed");
		}
		BBBAds.newsFlashImageDataFailed(placement, index, errorMsg);
		BBBNewsFlash b = loaderOf(placement);

		if (!b.reportToMediator)
		{
			// We report the image in the event of it being loaded via LoisLane.load
			if (!BBBReporter.getReporter("LoisLane").hasOpenReport(b.placement))
			{
				BBBReporter.getReporter("LoisLane").createReport("load", b.placement);
			}
			BBBNetworkEvent event = BBBNetworkEvent.NATIVEAD_IMAGE_LOAD_FAILED;
			NativeAd ad = NewsFlash.getNativeAd(b.placement, index);
			if (ad != null)
			{
				event.addData("id", String.valueOf(ad.getUniqueId()));
			}
			// The error text rides in the attempted entry, next to the ad id when the ad could be
			// found.
			event.addData("errorMsg", errorMsg);
			BBBReporter.getReporter("LoisLane").addAttemptedNetwork(b.placement, b.name, event);
		}
	}


	@Override
	public void onImageDataDownloadComplete(String placement)
	{
		if (BBBLogger.getLevel() >= Log.DEBUG)
		{
			Log.d(LOG_TAG, "onImageDataDownloadComplete");
		}
		// In this class load success is reported only here, after the placement's images are done,
		// with the NETWORK_LOAD event.
		BBBAds.newsFlashImageDataDownloadComplete(placement);

		// Report the load success.
		loaderOf(placement).loadSucceeded(BBBNetworkEvent.NETWORK_LOAD);
	}


	@Override
	public void onHandleIntent(String action)
	{
		// The action string is treated as a deep link: saved, then handled at once.
		Uri uri = Uri.parse(action);
		BBBDeepLink.saveDeepLink(uri);
		BBBDeepLink.handleDeepLink();
	}
}
