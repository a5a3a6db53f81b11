/*
 * Spreads an app's ad placements over several ad networks, using a configuration that comes from a
 * POST to baseURL, else the SharedPreferences cache, else the bundled raw settings resource.
 * loadPlacementsFromJSON turns that JSON into Placement entries, each with a sorted list of
 * network objects built by reflection. loadPlacement picks the next untried network by priority or
 * weighted random and arms a 7.5-second timeout. Networks report back through loadSucceeded,
 * loadFailed, showSucceeded, showFailed, dismissed and adClicked, which drop callbacks whose
 * timeCreated stamp no longer matches, file "ClarkKent" reports and notify BBBAds.
 * getMediationData must have filled the placements before loads or shows can find any, and
 * lifecycle calls are forwarded by reflection to every network named in the stored or bundled
 * configuration.
 */
package com.dradavex.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so the process holds a single mediation state that the game thread, the
 * UI thread, the download task and the timeout timers all read and write.
 */
public class BBBMediator {

	private static final String LOG_TAG = "BBBMediator";
	/**
	 * Sent as "mv=2" at the front of every mediation request and kept in paramsFromGame.
	 */
	private static final int MEDIATION_VERSION = 2;
	/**
	 * A network that has neither succeeded nor failed within 7500 ms is handed to loadFailed with
	 * MEDIATION_LOAD_TIMEOUT, and the next network is tried.
	 */
	private static final long LOAD_TIMEOUT = 7500;	// in milliseconds = 7.5 seconds
	/**
	 * Read when the download task runs, so setBaseURL only affects downloads that start after it.
	 */
	private static String baseURL = "https://ads.mediation.example/mediation/";
	/**
	 * The impression request URL is this base followed by the entity, "&sz=1x1&c=" and the
	 * timestamp.
	 */
	private static final String brandedAdBaseURL = "https://pubads.g.doubleclick.net/gampad/ad?iu=/718/pixeltester/";
	private static final String testplacement = "test_placement";
	
	/**
	 * indicatorLayout and loadingIndicator are set together inside startLoadingIndicator's
	 * runnable and cleared together in endLoadingIndicator. While both are null a new indicator
	 * may be built.
	 */
	private static LinearLayout indicatorLayout;
	private static ProgressBar loadingIndicator;
	
	/**
	 * Handed to every network's init when a configuration is parsed, so it has to be set before
	 * the download, which getMediationData does.
	 */
	private static String userID 			= "";
	private static boolean isTestUser 		= false;
	/**
	 * Rebuilt from nothing at the start of each download, so values from an earlier request never
	 * carry over.
	 */
	public static String deviceParams 		= "";
	/**
	 * Holds the version prefix joined to the game's own parameters, e.g. game params "level=3"
	 * give "mv=2&level=3".
	 */
	public static String paramsFromGame 	= "";
	
	/**
	 * Taken from the configuration's "uaid" key each time a configuration parses.
	 */
	public static String uaID		 		= "";
	/**
	 * Taken from the configuration's "mediationid" key.
	 */
	public static String mediationID 		= "";
	/**
	 * Raw JSON text of the last configuration that loadPlacementsFromJSON parsed all the way
	 * through.
	 */
	public static String mediationString	= "";
	
	// Filled on the mediation download's background thread while the game may read it.
	private static volatile List<Placement> placements = new CopyOnWriteArrayList<Placement>();
	
	/**
	 * Opened lazily from a preferences file named package name + "bbb.install". Its boolean keyed
	 * by the package name reads true until checkFirstInstall writes false.
	 */
	public static SharedPreferences settings = null;
	/**
	 * Configuration JSON used to list the networks for lifecycle events and getNetworkString.
	 * Empty means "not known yet", and readers then fall back to the cache and then the bundled
	 * resource.
	 */
	public static String networkString = "";
	/**
	 * True from checkFirstSession until checkFirstInstall has replayed the start-up events. While
	 * it is set, canCallSystemEventForEachNetwork filters events by each network's
	 * enableOnFirstInstall.
	 */
	public static boolean isFirstSession = false;

	/**
	 * Runs once per install, when the first mediation request comes in. It writes the install flag
	 * as false, then replays onCreate, onStart and onResume on the UI thread. Worked through:
	 * during the activity's onCreate, networks with enableOnFirstInstall false were skipped. In
	 * this replay firstInstall() is false, so those networks now get the three events, while the
	 * networks that already got them are filtered out. The replayed onCreate also runs
	 * BBBReporter.onCreate and BBBDeepLink.onCreate again.
	 */
	private static void checkFirstInstall()
	{
		if(BBBMediator.firstInstall())
		{
			if(BBBLogger.getLevel() >= 2)
				Log.d(LOG_TAG, "This is first install");
			if(settings == null)
				settings = BBBAds.getContext().getSharedPreferences(BBBAds.getContext().getPackageName() + "bbb.install", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			// Written before the runnable is posted, so the replay's
			// canCallSystemEventForEachNetwork already reads firstInstall() as false. Without this
			// write, the networks that are barred on first install would be skipped again.
			editor.putBoolean(BBBAds.getContext().getPackageName(), false);
			// commit writes synchronously, so the flag is on disk before the replay runs.
			editor.commit();
			
			BBBAds.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					
					BBBMediator.onCreate();
					BBBMediator.onStart();
					BBBMediator.onResume();
					
					// If the value of isFirstSession is set, then the onCreate, onStart and 
					// onResume of all systems were just called.  We need to change the value of
					// isFirstSession to be false because the value for all networks is currently
					// true
					if(BBBMediator.isFirstSession)
					{
						if(BBBLogger.getLevel() >= 4)
							Log.d(LOG_TAG, "isFirstSession is now false");
						// Clearing the flag ends the first-session filtering, so later lifecycle
						// events reach every network.
						BBBMediator.isFirstSession = false;
					}
				}
			});
		}
	}
	
	/**
	 * Returns true when the key has never been written, because the default is true, and false
	 * once checkFirstInstall has stored false.
	 */
	private static boolean firstInstall()
	{
		if(settings == null)
			settings = BBBAds.getContext().getSharedPreferences(BBBAds.getContext().getPackageName() + "bbb.install", Context.MODE_PRIVATE);
		
		if(BBBLogger.getLevel() >= 3)
			Log.d(LOG_TAG, "Is this first install?: " + settings.getBoolean(BBBAds.getContext().getPackageName(), true));
		
		return settings.getBoolean(BBBAds.getContext().getPackageName(), true);
	}
	
	/**
	 * Keeps the ID in memory for network init and writes it under "bbb.id" in the package +
	 * ".bbb.user" preferences file.
	 */
	private static void setUserId(String id)
	{
		if(BBBLogger.getLevel() >= 4)
			Log.d(LOG_TAG , "Setting User ID: " + id);
		userID = id;
		
		SharedPreferences userSettings = BBBAds.getContext().getSharedPreferences( BBBAds.getContext().getPackageName() + ".bbb.user", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = userSettings.edit();
		editor.putString("bbb.id", userID);
		editor.commit();
	}

	/**
	 * Starts a download only when the placement list is empty after the optional clear. With
	 * autoClear false and placements already loaded, it only logs a warning and the current
	 * configuration stays. The network request runs on an AsyncTask that is started from the UI
	 * thread, and its result reaches the game through BBBAds.mediationSucceeded or
	 * mediationFailed.
	 */
	public static void getMediationData(String id, final String mediationParams, boolean autoClear)
	{
		// Runs before the download, so a first install replays start-up events whether or not the
		// download succeeds.
		checkFirstInstall();
		
		if(placements != null)
		{
			if(autoClear)
			{
				// Required before each new download, because loadPlacementsFromJSON appends to the
				// list and never replaces it.
				clearMediationData();
			}
			
			if(placements.isEmpty())
			{
				if(BBBLogger.getLevel() >= 3)
					Log.d(LOG_TAG, "getMediationData");
				setUserId(id);
				paramsFromGame = "mv=" + MEDIATION_VERSION + "&" + mediationParams;
				if(BBBLogger.getLevel() >= 3)
					Log.d(LOG_TAG, "paramsFromGame " + paramsFromGame);
				
				BBBAds.getActivity().runOnUiThread(new Runnable() {
					public void run() {
						// The raw game parameters are passed, not paramsFromGame. doInBackground
						// puts them after deviceParams, which already carries the version.
						new AsyncMediationDataGetter().execute(mediationParams);
					}
				});
			}
			else
			{
				Log.w(LOG_TAG, "Clear mediation data before downloading new stuff");
			}
		}
	}
	
	public static void setBaseURL(String url)
	{
		baseURL = url;
	}
	
	/**
	 * Sends nothing unless both values are non-null and non-empty. The GET itself runs on a
	 * background AsyncTask started from the UI thread.
	 */
	public static void sendBrandedAdImpression(final String entity, final String timestamp)
	{
		if(entity != null && !entity.isEmpty())
		{
			if(timestamp != null && !timestamp.isEmpty())
			{
				BBBAds.getActivity().runOnUiThread(new Runnable() {
					public void run() {
						new AsyncBrandedAdImpressionSender().execute(entity, timestamp);
					}
				});
			}
			else
			{
				if(BBBLogger.getLevel() >= 2)
					Log.d(LOG_TAG, "Null or empty string found for timestamp");
			}
		}
		else
		{
			if(BBBLogger.getLevel() >= 2)
				Log.d(LOG_TAG, "Null or empty string found for entity");
		}
	}
	
	/**
	 * Does nothing while an indicator exists. The views are built on the UI thread because they
	 * are added to the current activity's content.
	 */
	private static void startLoadingIndicator()
	{
 		// shows a centered progress bar over the content
		if(BBBLogger.getLevel() >= 3)
			Log.d(LOG_TAG, "startLoadingIndicator");
		if(loadingIndicator == null && indicatorLayout == null)
		{
			BBBAds.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					
					Activity curActivity = BBBAds.getActivity();
					indicatorLayout = new LinearLayout(curActivity);
				    loadingIndicator = new ProgressBar(curActivity);
				    // Looks up an id resource named "progressBar" in the app package;
				    // getIdentifier gives 0 when the app defines none.
				    int loadingIndicatorId = BBBAds.getActivity().getResources().getIdentifier("progressBar", "id", BBBAds.getActivity().getPackageName());
				    loadingIndicator.setId(loadingIndicatorId);
				    LinearLayout.LayoutParams indicatorParams = new LinearLayout.LayoutParams(
				    		LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);        
				    indicatorLayout.addView(loadingIndicator, indicatorParams);
				    indicatorLayout.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
				    // Fills the whole window, so the centred gravity of the LinearLayout puts the
				    // bar in the middle of the screen above the existing content.
				    RelativeLayout.LayoutParams params =  
				    	      new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
				    
				    curActivity.addContentView(indicatorLayout, params);
				}
			});
		}
	}
	
	/**
	 * Does nothing when no indicator is showing, so every failure, show and stale path can call it
	 * freely.
	 */
	private static void endLoadingIndicator()
	{
		if(BBBLogger.getLevel() >= 3)
			Log.d(LOG_TAG, "endLoadingIndicator");
		BBBAds.getActivity().runOnUiThread(new Runnable() {
			public void run() {
				if(loadingIndicator != null)
				{
					// The bar is hidden and its wrapping layout removed from the content view.
					loadingIndicator.setVisibility(View.GONE);
					// The parent check covers a layout that was never attached or is already gone.
					if(indicatorLayout.getParent() != null)
						((ViewGroup) indicatorLayout.getParent()).removeView(indicatorLayout);
					// Clearing both fields lets the next startLoadingIndicator build a fresh
					// indicator.
					loadingIndicator = null;
					indicatorLayout = null;
				}
			}
		});
	}
	
	/**
	 * Returns "" in two cases: the native manager has no data and the news flash fallback has none
	 * either, or the data exists but its mediation placement has no loaded network. Otherwise it
	 * returns the placement's JSON. The loaded check uses placementData.placementName, not the
	 * argument.
	 */
	public static String getNativePlacementJson(String placement)
	{
	    if(BBBLogger.getLevel() >= 3)
	    	Log.d(LOG_TAG, "getNativePlacementJson: " + placement);
		BBBNativeAdPlacement placementData = BBBNativeAdManager.getInstance().getNativeAdPlacement(placement);
		String json = "";

		if(placementData == null)
		{
			 // Placements unknown to the native manager are looked up in BBBNewsFlash instead.
			 json = BBBNewsFlash.getNativePlacementJson(placement);
			 if(json == "" && BBBLogger.getLevel() >= 2)
			 {
				 Log.w(LOG_TAG, "placementData is null: " + placement);
			 }
			 
		}
		else
		{
			// if the placement data isn't null do we have a network loaded for it
			Placement currentPlacement = getPlacementFromString(placementData.placementName);
			
			if(currentPlacement != null && currentPlacement.loadedNetwork != null)
			{
		    	json = placementData.getJsonRepresentation();
			}
		}	
		if(BBBLogger.getLevel() >= 4)
			Log.d(LOG_TAG, "json: " + json);
		return 	json;	
	}
	
	/**
	 * Returns null when there is no native data or no loaded network. Unlike the icon getter, it
	 * leaves the loaded state alone.
	 */
	public static byte[] getNativeMainImgData(String placement)
    {
		if(BBBLogger.getLevel() >= 3)
			Log.d(LOG_TAG, "getNativeMainImgData: " + placement);
		BBBNativeAdPlacement placementData = BBBNativeAdManager.getInstance().getNativeAdPlacement(placement);
		byte[] data = null;		
		
		if(placementData == null)
		{
			if(BBBLogger.getLevel() >= 2)
				Log.w(LOG_TAG, "placementData is null: " + placement);
		}
		else
		{
			// if the placement data isn't null do we have a network loaded for it
			Placement currentPlacement = getPlacementFromString(placementData.placementName);
			
			if(currentPlacement != null && currentPlacement.loadedNetwork != null)
			{
				data = placementData.getMainImgData();
			}
		}	
		return 	data;
    }
	
	/**
	 * Same checks as the main image. After returning the icon it clears the placement's loaded
	 * network, so from then on the JSON and main-image getters return nothing and
	 * isPlacementLoaded is false. Callers therefore have to read the JSON and main image before
	 * the icon.
	 */
	public static byte[] getNativeIconImgData(String placement)
    {
		if(BBBLogger.getLevel() >= 3)
			Log.d(LOG_TAG, "getNativeIconImgData: " + placement);
		BBBNativeAdPlacement placementData = BBBNativeAdManager.getInstance().getNativeAdPlacement(placement);
		byte[] data = null;		
		
		if(placementData == null)
		{
			Log.w(LOG_TAG, "placementData is null: " + placement);
		}
		else
		{
			// if the placement data isn't null do we have a network loaded for it
			Placement currentPlacement = getPlacementFromString(placementData.placementName);
			
			if(currentPlacement != null && currentPlacement.loadedNetwork != null)
			{
				data = placementData.getIconImgData();
				// Fetching the icon counts as using up the loaded ad.
				currentPlacement.loadedNetwork = null;
			}
		}	
		return 	data;
    }
	
	public static void reportNativeAdImpression(int adIndex, String placement)
	{
		BBBNativeAdManager.getInstance().reportNativeAdImpression(adIndex, placement);
	}

	public static void reportNativeAdClick(int adIndex, String placement)
	{
		BBBNativeAdManager.getInstance().reportNativeAdClick(adIndex, placement);
	}

	/**
	 * After clearing, the next getMediationData can download. Callbacks from networks of the
	 * cleared placements then find no placement, or one with a different timeCreated, and are
	 * logged as stale.
	 */
	public static void clearMediationData()
	{
		if(BBBLogger.getLevel() >= 3)
			Log.d(LOG_TAG, "clearMediationData");
		if(placements != null)
		{
			placements.clear();
		}
		
		if(BBBAdTest.isActive())
		{
			BBBAdTest.DestroyUI();
		}
		
		// Test-user status only comes back when a later configuration again contains "test_mode".
		BBBReporter.setIsTestUser(false);
	}
	
	/**
	 * The waterfall step. It picks the next untried network and arms the timeout, then starts the
	 * load on the UI thread. The result comes back through loadSucceeded or loadFailed, and
	 * loadFailed calls this method again for the next network. When no untried network is left, it
	 * reports failure and resets the networks. An unknown placement only gets adDidFail and opens
	 * no report.
	 */
	public static void loadPlacement(String placement, final String param)
	{
		if(BBBLogger.getLevel() >= 3)
			Log.d(LOG_TAG, "loadPlacement: " + placement + " with param: " + param);
		Placement currentPlacement = getPlacementFromString(placement);

		if(currentPlacement != null)
		{
			// Only the first attempt opens the "load" report. Retries started from loadFailed find
			// it open, so every attempted network goes into the same report.
			if(BBBReporter.getReporter("ClarkKent").hasOpenReport(placement) == false)
			{
				BBBReporter.getReporter("ClarkKent").createReport("load", placement);
			}

			// Networks whose loadAttempted is set are skipped. See getNextNetwork for how one is
			// chosen.
			BBBNetwork curNetwork = getNextNetwork(currentPlacement.networks, currentPlacement.rankType);
			
			final Placement curPlacement = currentPlacement;
			if(curNetwork != null)
			{
				final BBBNetwork n = curNetwork;
				
				BBBAds.getActivity().runOnUiThread(new Runnable() {
					public void run() {
						// The timer is armed before load, so a network that calls back from inside
						// load() finds a timer to cancel.
						curPlacement.startLoadTimer(n, param);
						n.load(param);
					}
				});
			} 
			else	// no network left to try, so no ads were loaded
			{
				// Removes the indicator that showPlacement may have started for an automatic show.
				endLoadingIndicator();
				BBBAds.adDidFail(placement, "");
				if(BBBLogger.getLevel() >= 1)
				{
					Log.e(LOG_TAG, "all_networks_failed");
				}
				BBBNetworkEvent event = BBBNetworkEvent.MEDIATION_ALL_NETWORKS_FAILED;
				BBBReporter.getReporter("ClarkKent").finalizeReport( placement, "", event );
				// Resetting loadAttempted lets the next loadPlacement start from the top of the
				// list again.
				resetLoadStatusOfNetworks(currentPlacement.networks);
				// Stops a later successful load from showing an ad the game has already been told
				// failed.
				currentPlacement.autoShow = false;
				
				if(BBBAdTest.isActive())
				{
					BBBAdTest.allNetworksFailed("load");
				}
			}
		}
		else	// if the placement is null.  Placement doesn't exist.
		{
			if(BBBLogger.getLevel() >= 2)
			{
				Log.w(LOG_TAG, "placement_not_found");
			}
			BBBAds.adDidFail(placement, "");
		}
	}
	
	/**
	 * Three outcomes. With a loaded ad, that network is shown. With none and requirePreload set,
	 * the show fails with NETWORK_SHOW_WITHOUT_LOAD. Otherwise autoShow is set and a load starts,
	 * and loadSucceeded calls back here with an empty param and both flags false.
	 */
	public static void showPlacement(String placement, final String param, boolean requirePreload, boolean requireLoadingIndicator)
	{
		if(BBBLogger.getLevel() >= 3)
		{
			Log.d(LOG_TAG, "showPlacement: " + placement + " with param: " + param +
							" require preload? " + requirePreload +
							" requireLoadingIndicator? " + requireLoadingIndicator);
		}
		Placement currentPlacement = getPlacementFromString(placement);

		if(currentPlacement != null)
		{	
			if(currentPlacement.loadedNetwork != null)
			{
				if(BBBReporter.getReporter("ClarkKent").hasOpenReport(placement) == false)
				{
					BBBReporter.getReporter("ClarkKent").createReport("show", placement);					
				}
				endLoadingIndicator();
				// The network is copied into a final local because the field is cleared below,
				// before the posted runnable runs.
				final BBBNetwork networkToShow = currentPlacement.loadedNetwork;	
				BBBAds.getActivity().runOnUiThread(new Runnable() {
					public void run() {
						networkToShow.show(param);
					}
				});
				// Cleared on the caller's thread right away, so each loaded ad is shown at most
				// once and isPlacementLoaded turns false before show actually runs.
				currentPlacement.loadedNetwork = null;			
				currentPlacement.autoShow = false;	// Set back to false just in case
			}
			else
			{
				if(requirePreload)
				{
					if(BBBReporter.getReporter("ClarkKent").hasOpenReport(placement) == false)
					{
						BBBReporter.getReporter("ClarkKent").createReport("show", placement);					
					}
					BBBAds.adDidFail(placement, "");
					if(BBBLogger.getLevel() >= 3)
					{
						Log.d(LOG_TAG, "placement to show has no preloaded ad");
					}
					BBBNetworkEvent event = BBBNetworkEvent.NETWORK_SHOW_WITHOUT_LOAD;
					BBBReporter.getReporter("ClarkKent").finalizeReport( placement, "", event );
				}
				else
				{
					if(requireLoadingIndicator)
					{
						startLoadingIndicator();
					}
					// Set before loadPlacement because that call may fail at once and set autoShow
					// back to false.
					currentPlacement.autoShow = true;
					loadPlacement(placement, param);
				}
			}
		}
		else // if the placement is null.  Placement doesn't exist.
		{
			BBBAds.adDidFail(placement, "");
			if(BBBLogger.getLevel() >= 2)
			{
				Log.w(LOG_TAG, "placement_not_found");
			}
		}
	}
	
	/**
	 * True only when the placement exists and holds a network whose load succeeded and has not
	 * been shown or used up by getNativeIconImgData.
	 */
	public static boolean isPlacementLoaded(String placement)
	{
		if(BBBLogger.getLevel() >= 3)
			Log.d(LOG_TAG, "isPlacementLoaded");
		Placement currentPlacement = getPlacementFromString(placement);
		if(currentPlacement != null && currentPlacement.loadedNetwork != null)
		{
			if(BBBLogger.getLevel() >= 3)
				Log.d(LOG_TAG, "Placement Is Loaded");
			return true;
		}
		else
		{
			if(BBBLogger.getLevel() >= 3)
				Log.d(LOG_TAG, "Placement is NOT loaded");
			return false;
		}
	}

	/**
	 * The match is case-insensitive, so "Main" and "main" name the same placement.
	 */
	public static boolean hasPlacement(String placement)
	{
		Placement currentPlacement = getPlacementFromString(placement);
		if(BBBLogger.getLevel() >= 3)
			Log.d(LOG_TAG, "hasPlacement?: " + (currentPlacement != null));
		return currentPlacement != null;
	}
	
	/**
	 * Looks up the class "com.dradavex.ads.BBB" + network, e.g. "Foo" gives BBBFoo, and calls its
	 * static completeAction(String). If the class or method is missing or the call throws, the
	 * error is logged and otherwise ignored.
	 */
	public static void completeAction(String network, String action)
	{
		if(BBBLogger.getLevel() >= 3)
			Log.d(LOG_TAG, "Complete Action for network: " + network + " and action: " + action);
		Class cls;
		try 
		{
			cls = Class.forName("com.dradavex.ads." + "BBB" + network);
			Method m = cls.getMethod("completeAction", new Class[] {String.class});
			// The receiver passed to invoke is ignored for a static method.
			m.invoke(cls, action);
		} 
		catch (Exception e) 
		{
			Log.e(LOG_TAG,"failed to complete action: " + action);
		} 
	}
	
	/**
	 * Calls the static no-argument getTapjoyPoints of BBBTapjoy by reflection. Any failure is only
	 * logged.
	 */
	public static void getTapjoyPoints()
	{
		if(BBBLogger.getLevel() >= 3)
			Log.d(LOG_TAG, "Get tapjoy Points");
		Class cls;
		try 
		{
			cls = Class.forName("com.dradavex.ads." + "BBBTapjoy");
			Method m = cls.getMethod("getTapjoyPoints", new Class[] {});
			m.invoke(cls);
		} 
		catch (Exception e) 
		{
			Log.e(LOG_TAG,"failed to get tapjoy points");
		} 
	}
	
	protected static void loadFailed(BBBNetwork n, BBBNetworkEvent event)
	{
		loadFailed(n, event, "");
	}
	
	/**
	 * Synchronized with loadSucceeded on the class, so the timeout timer's thread and UI-thread
	 * callbacks cannot interleave their changes to a placement. A current failure with an open
	 * report is recorded, and the first failure of each network moves the waterfall on with the
	 * same param. Without an open report, the failure is filed as a standalone "latency" report.
	 */
	protected static synchronized void loadFailed(BBBNetwork n, BBBNetworkEvent event, String param)
	{
		if(BBBLogger.getLevel() >= 3)
		{
			Log.d(LOG_TAG, "loadFailed network(" + n.name + ") placement(" + n.placement + ") event(" + event.toString() + ") eventData(" + event.getData().toString() + ")");
		}
		Placement p = getPlacementFromString(n.placement);
		
		if(BBBAdTest.isActive())
		{
			BBBAdTest.loadFailed(n.name);
		}
		
		// Every placement and network from one configuration carries the same timeCreated stamp. A
		// network from an earlier configuration has a different stamp and ends up in the stale
		// branch.
		if(p != null && p.timeCreated == n.timeCreated)
		{	
			// A network already counted as failed (it timed out) reports late: the running timer
			// belongs to the network tried after it and stays.
			if(!n.loadAttempted)
				p.cancelLoadTimer();
			
			if(BBBReporter.getReporter("ClarkKent").hasOpenReport(n.placement))
			{
				// Latency is the time since the network's latencyTime, in milliseconds.
				event.addData("latency", String.valueOf(System.currentTimeMillis() - n.latencyTime));
				BBBReporter.getReporter("ClarkKent").addAttemptedNetwork( n.placement, n.name, event );			
				// Worked case, networks A then B: A times out, the timer calls this method, A is
				// marked attempted and B is loaded with a new timer. When A's own failure arrives
				// later, loadAttempted is already true, so it is only recorded and B is left
				// running.
				if(!n.loadAttempted)
				{
					n.loadAttempted = true;
					// If no untried network remains, the recursive call takes the
					// all-networks-failed path.
					loadPlacement(n.placement, param);
				}
			}
			else
			{
				// No open report means the load report is already finalized, e.g. a network
				// failing after another succeeded, so the failure gets its own "latency" report.
				BBBReporter.getReporter("ClarkKent").createReport("latency", n.placement);
				event.addData("latency", String.valueOf(System.currentTimeMillis() - n.latencyTime));
				BBBReporter.getReporter("ClarkKent").finalizeReport(n.placement, n.name, event);
			}
		}
		else
		{
			// A stale failure can still leave an indicator on screen, so it is removed here.
			endLoadingIndicator();
			if(BBBLogger.getLevel() >= 2)
			{
				Log.w(LOG_TAG, "network(" + n.name + ") load failed but placement(" + n.placement + ") is old and no longer exists");
			}
			event.takeData();	// no report takes this use's data
		}
	}
	
	/**
	 * The first success for a current placement wins. It becomes the loaded network, attempts are
	 * reset, the game is told, the load report is finalized and a pending autoShow is shown. Later
	 * successes while an ad is already loaded are only recorded.
	 */
	protected static synchronized void loadSucceeded(BBBNetwork n)
	{
		if(BBBLogger.getLevel() >= 3)
		{
			if(BBBLogger.getLevel() >= 2)
				Log.d(LOG_TAG, "loadSucceeded network(" + n.name + ") placement(" + n.placement + ")");
		}
		Placement currentPlacement = getPlacementFromString(n.placement);
		
		if(BBBAdTest.isActive())
		{
			BBBAdTest.loadSucceeded(n.name, currentPlacement != null ? currentPlacement.name : n.placement);
		}
		
		if(currentPlacement != null && currentPlacement.timeCreated == n.timeCreated)
		{	
			// Stops the timeout from calling loadFailed for a load that has already answered.
			currentPlacement.cancelLoadTimer();
			
			if(currentPlacement.loadedNetwork == null)
			{
				currentPlacement.loadedNetwork = n;
				// After a success the next loadPlacement starts again with the best-ranked
				// network.
				resetLoadStatusOfNetworks(currentPlacement.networks);
				BBBAds.adDidLoad(n.placement, n.name);
				BBBNetworkEvent event = BBBNetworkEvent.NETWORK_LOAD;
				
				event.addData("latency", String.valueOf(System.currentTimeMillis() - n.latencyTime));
				BBBReporter.getReporter("ClarkKent").finalizeReport(n.placement, n.name, event);
				if(currentPlacement.autoShow)
				{
					currentPlacement.autoShow = false;
					// The automatic show passes an empty param and no preload requirement, so it
					// takes the loaded branch at once.
					showPlacement(currentPlacement.name, "", false, false);
				}
			}
			else if(BBBReporter.getReporter("ClarkKent").hasOpenReport(n.placement))
			{
				BBBNetworkEvent event = BBBNetworkEvent.NETWORK_LOAD;
				
				event.addData("latency", String.valueOf(System.currentTimeMillis() - n.latencyTime));
				BBBReporter.getReporter("ClarkKent").addAttemptedNetwork(n.placement, n.name, event);
			}
			else
			{
				// An ad is already loaded and no report is open, so the success is filed as a
				// standalone "latency" report.
				BBBReporter.getReporter("ClarkKent").createReport("latency", n.placement);
				BBBNetworkEvent event = BBBNetworkEvent.NETWORK_LOAD;
				
				event.addData("latency", String.valueOf(System.currentTimeMillis() - n.latencyTime));		
				BBBReporter.getReporter("ClarkKent").finalizeReport(n.placement, n.name, event);	
			}
		}
		else
		{	
			if(BBBLogger.getLevel() >= 2)
				Log.w(LOG_TAG, "network(" + n.name + ") load succeeded but placement(" + n.placement + ") is old and no longer exists");
		}
	}
	
	/**
	 * Unlike loadFailed, this does not try another network: the game gets adDidFail, and the open
	 * report is closed with an empty network name and no event.
	 */
	protected static void showFailed(BBBNetwork n, BBBNetworkEvent event)
	{
		if(BBBLogger.getLevel() >= 3)
			Log.d(LOG_TAG, "showFailed network(" + n.name + ") placement(" + n.placement + ") event(" + event.toString() + ") eventData(" + event.getData().toString() + ")");
		endLoadingIndicator();
		Placement p = getPlacementFromString(n.placement);
		
		if(BBBAdTest.isActive())
		{
			BBBAdTest.showFailed(n.name);
		}
		
		if(p != null && p.timeCreated == n.timeCreated)
		{
			BBBAds.adDidFail(n.placement, n.name);
			if(BBBReporter.getReporter("ClarkKent").hasOpenReport(n.placement))
			{
				event.addData("latency", String.valueOf(System.currentTimeMillis() - n.latencyTime));
				BBBReporter.getReporter("ClarkKent").addAttemptedNetwork( n.placement, n.name, event );	
				// The network's event was added just above, so the report is closed without one.
				BBBReporter.getReporter("ClarkKent").finalizeReport( n.placement, "", null );
			}
			else
			{
				BBBReporter.getReporter("ClarkKent").createReport("latency", n.placement);
				event.addData("latency", String.valueOf(System.currentTimeMillis() - n.latencyTime));
				BBBReporter.getReporter("ClarkKent").finalizeReport(n.placement, n.name, event);
			}
		}
		else
		{
			if(BBBLogger.getLevel() >= 2)
				Log.w(LOG_TAG, "network(" + n.name + ") show failed but placement(" + n.placement + ") is old and no longer exists");
			event.takeData();	// no report takes this use's data
		}
	}
	
	/**
	 * Finalizes the open show report with NETWORK_SHOW, or files the show as its own "latency"
	 * report when none is open.
	 */
	protected static void showSucceeded(BBBNetwork n)
	{
		if(BBBLogger.getLevel() >= 3)
			Log.d(LOG_TAG, "showSucceeded network(" + n.name + ") placement(" + n.placement + ")");
		Placement p = getPlacementFromString(n.placement);	
		
		if(BBBAdTest.isActive())
		{
			BBBAdTest.showSucceeded(n.name);
		}
		
		if(p != null && p.timeCreated == n.timeCreated)
		{
			BBBAds.adDidShow(n.placement, n.name);
			if(BBBReporter.getReporter("ClarkKent").hasOpenReport(n.placement))
			{
				BBBNetworkEvent event = BBBNetworkEvent.NETWORK_SHOW;
				event.addData("latency", String.valueOf(System.currentTimeMillis() - n.latencyTime));
				BBBReporter.getReporter("ClarkKent").finalizeReport(n.placement, n.name, event);	
			}
			else 
			{
				BBBReporter.getReporter("ClarkKent").createReport("latency", n.placement);
				
				BBBNetworkEvent event = BBBNetworkEvent.NETWORK_SHOW;				
				event.addData("latency", String.valueOf(System.currentTimeMillis() - n.latencyTime));		
				BBBReporter.getReporter("ClarkKent").finalizeReport(n.placement, n.name, event);
			}
		}
		else
		{
			if(BBBLogger.getLevel() >= 2)
				Log.w(LOG_TAG, "network(" + n.name + ") show succeeded but placement(" + n.placement + ") is old and no longer exists");
		}
	}
	
	/**
	 * Each dismissal gets its own "dismiss" report, opened and finalized right away. The event may
	 * be null; only the stale branch checks for that.
	 */
	protected static void dismissed(BBBNetwork n, BBBNetworkEvent event)
	{
		if(BBBLogger.getLevel() >= 3)
			Log.d(LOG_TAG, "dismissed network(" + n.name + ") placement(" + n.placement + ")");
		Placement p = getPlacementFromString(n.placement);		
		
		if(BBBAdTest.isActive())
		{
			BBBAdTest.adDismissed(n.name);
		}
		
		if(p != null && p.timeCreated == n.timeCreated)
		{
			BBBReporter.getReporter("ClarkKent").createReport("dismiss", n.placement);
			BBBReporter.getReporter("ClarkKent").finalizeReport(n.placement, n.name, event);		
			BBBAds.adDidDismiss(n.placement, n.name);
		}
		else
		{
			if(BBBLogger.getLevel() >= 2)
				Log.w(LOG_TAG, "network(" + n.name + ") dismissed but placement(" + n.placement + ") is old and no longer exists");
			if(event != null)
				event.takeData();	// no report takes this use's data
		}
	}
	
	/**
	 * Each click gets its own "clicked" report, closed at once with no event. additionalData is
	 * passed to the game unchanged.
	 */
	protected static void adClicked(BBBNetwork n, String additionalData)
	{
		if(BBBLogger.getLevel() >= 3)
			Log.d(LOG_TAG, "adClicked network(" + n.name + ") placement(" + n.placement + ")");
		Placement p = getPlacementFromString(n.placement);
		
		if(BBBAdTest.isActive())
		{
			BBBAdTest.adWasClicked(n.name);
		}
		
		if(p != null && p.timeCreated == n.timeCreated)
		{
			BBBReporter.getReporter("ClarkKent").createReport("clicked", n.placement);
			BBBReporter.getReporter("ClarkKent").finalizeReport(n.placement, n.name, null);		
			BBBAds.adWasClicked(n.placement, n.name, additionalData);
		}
		else
		{
			if(BBBLogger.getLevel() >= 2)
				Log.w(LOG_TAG, "network(" + n.name + ") clicked but placement(" + n.placement + ") is old and no longer exists");
		}
	}
	
	/**
	 * The order matters. The reporter is configured before any network event, checkFirstSession
	 * runs before events are filtered, and networkString is read from the cache so networks can be
	 * listed before any download has finished.
	 */
	public static void onCreate()
	{
		BBBReporter.onCreate();
		BBBReporter.getReporter("ClarkKent").setType("ad_report");
		BBBReporter.getReporter("ClarkKent").setKey("ad_data");
		BBBDeepLink.onCreate();

		// check to see if this is the first time opening the game, and if so, set the
		// correct boolean values
		checkFirstSession();

		// Only fills networkString when nothing has set it, so a configuration loaded earlier in
		// this process is kept.
		if( networkString.equals("") )
		{
			networkString = BBBAds.getContext().getSharedPreferences( BBBAds.getContext().getPackageName() + ".bbb.networkCache",  Context.MODE_PRIVATE ).getString( "bbb.networkCache", "" );
		}

		callSystemEventForEachNetwork("onCreate");
	}

	/**
	 * Once set, the flag is never recomputed here. A second onCreate, such as the replay in
	 * checkFirstInstall, leaves it set.
	 */
	private static void checkFirstSession()
	{
		// Once isFirstSession is true it stays set until checkFirstInstall() has run the
		// onCreate, onStart and onResume of all systems and cleared it.
		if ( !isFirstSession )
		{
			isFirstSession = firstInstall();
		}
	}

	public static void onStart()
	{
		if(BBBLogger.getLevel() >= 4)
			Log.v(LOG_TAG, "onStart");
		callSystemEventForEachNetwork("onStart");
	}

	public static void onResume()
	{
		if(BBBLogger.getLevel() >= 4)
			Log.v(LOG_TAG, "onResume");
		callSystemEventForEachNetwork("onResume");
	}

	public static void onPause()
	{
		if(BBBLogger.getLevel() >= 4)
			Log.d(LOG_TAG, "onPause");
		callSystemEventForEachNetwork("onPause");
	}

	/**
	 * The reporter's stop handling runs before the networks get onStop.
	 */
	public static void onStop()
	{
		if(BBBLogger.getLevel() >= 4)
			Log.d(LOG_TAG, "onStop");
		BBBReporter.onStop();
		callSystemEventForEachNetwork("onStop");
	}

	public static void onDestroy()
	{
		if(BBBLogger.getLevel() >= 4)
			Log.d(LOG_TAG, "onDestroy");
		BBBDeepLink.onDestroy();
		callSystemEventForEachNetwork("onDestroy");
	}
	
	/**
	 * Asks each configured network in order. The first one that returns true ends the search and
	 * the method returns true. One try covers the whole loop, so any exception, including a
	 * missing class or method, stops the search and returns false without asking the remaining
	 * networks.
	 */
	public static boolean onBackPressed()
	{
		if(BBBLogger.getLevel() >= 4)
			Log.d(LOG_TAG, "onBackPressed");

		try
		{
			JSONObject obj = null;
			if( !networkString.equals("") )
			{
				obj = new JSONObject(networkString);
			}
			else
			{
				obj = new JSONObject( getLocalMedJSON() );
			}

			JSONArray networkArr = obj.getJSONObject("networkkeys").getJSONArray("networks");
			for(int x = 0; x < networkArr.length(); x++)
			{
				JSONObject network = networkArr.getJSONObject(x);

				Class<?> ntw = Class.forName( "com.dradavex.ads.BBB" + network.getString( "name" ) );
				Method mtd = ntw.getMethod("onBackPressed");
				Object retVal =  mtd.invoke( ntw );

				// A null return would fail to unbox and land in the catch below.
				if ( (Boolean)retVal == true )
				{
					return true;
				}
			}
		}
		catch(Exception e)
		{
			// Eat exceptions
			if(BBBLogger.getLevel() >= 2)
				Log.w(LOG_TAG, "failed calling onBackPressed for reason" + e);
		}

		return false;
	}

	/**
	 * Forwards the broadcast to every configured network's static onReceive(Context, Intent). Each
	 * network has its own try, so one failing network does not stop the rest.
	 */
	public static void onReceive(Context context, Intent intent)
	{
		try
		{
			JSONObject obj = null;
			if( !networkString.equals("") )
			{
				obj = new JSONObject(networkString);
			}
			else
			{
				obj = new JSONObject( getLocalMedJSON() );
			}

			JSONArray networkArr = obj.getJSONObject("networkkeys").getJSONArray("networks");
			for(int x = 0; x < networkArr.length(); x++)
			{
				JSONObject network = networkArr.getJSONObject(x);
				try
				{
					Class<?> ntw = Class.forName( "com.dradavex.ads.BBB" + network.getString("name") );
					Method mtd = ntw.getMethod("onReceive", new Class[] { Context.class, Intent.class } );
					mtd.invoke(ntw,  context, intent );
				}
				catch(Exception e)
				{
					// Eat exceptions
					if(BBBLogger.getLevel() >= 2)
						Log.w(LOG_TAG, "failed calling onReceive for class: " + network.getString("name"));
				}
			}
		}
		catch(Exception e)
		{
			// Eat exceptions
			Log.d(LOG_TAG, "failed calling onReceive for json error: " + e);
		}
	}
	
	/**
	 * Lists networks from networkString, or from the bundled resource when that is empty. For each
	 * one it reads the static boolean field enableOnFirstInstall and, if
	 * canCallSystemEventForEachNetwork allows, calls the static no-argument method named by event,
	 * e.g. "onPause" calls onPause(). A network class without that field or method is skipped and
	 * logged.
	 */
	private static void callSystemEventForEachNetwork( String event)
	{		
		try
		{
			JSONObject obj = null;
			if( !networkString.equals("") )
			{
				obj = new JSONObject(networkString);
			}
			else
			{
				obj = new JSONObject( getLocalMedJSON() );
			}

			JSONArray networkArr = obj.getJSONObject("networkkeys").getJSONArray("networks");
			for(int x = 0; x < networkArr.length(); x++)
			{
				JSONObject network = networkArr.getJSONObject(x);
				try
				{
					Class<?> ntw = Class.forName("com.dradavex.ads.BBB" + network.getString("name"));
					// getBoolean(null) reads a static field. A class that does not declare it
					// throws, so it never gets the event.
					boolean enableOnFirstInstall = ntw.getField("enableOnFirstInstall").getBoolean(null);

					if ( canCallSystemEventForEachNetwork(event, enableOnFirstInstall) == true )
					{
						if(BBBLogger.getLevel() >= 3)
							Log.d(LOG_TAG, "called event: " + event + " for class: " + ntw.getSimpleName() );
						Method mtd = ntw.getMethod(event);
						mtd.invoke(ntw);
					}
				}
				catch(Exception e)
				{
					// Eat exceptions
					if(BBBLogger.getLevel() >= 3)
						Log.d(LOG_TAG, "failed calling event: " + event + " for class: " + network.getString("name") + " for reason: " + e.toString() );
				}
			}
		}
		catch(Exception e)
		{
			// Eat exceptions
			Log.d(LOG_TAG, "failed calling event: " + event + " for json error: " + e);
		}
	}

	/**
	 * Only the first session filters events. While the install flag is still true, networks with
	 * enableOnFirstInstall false are blocked. Once the flag is false, networks with it true are
	 * refused onCreate, onStart and onResume, because they got those events before the replay.
	 * Every other combination, and every other event, is allowed.
	 */
	private static boolean canCallSystemEventForEachNetwork(String event, boolean enableOnFirstInstall)
	{
		// During the first session, check the firstInstall state to decide whether the
		// network may receive the event.
		if (isFirstSession)
		{
			boolean isFirstInstall = firstInstall();

			if(isFirstInstall && !enableOnFirstInstall)
			{
				//If first install but network is prohibited because of enableOnFirstInstall
				if(BBBLogger.getLevel() >= 4)
					Log.d(LOG_TAG, "First Install detected, return");

				return false;
			}
			else if (!isFirstInstall && enableOnFirstInstall && event.equals("onCreate"))
			{
				//onCreate has already been called from inside checkFirstInstall
				if(BBBLogger.getLevel() >= 4)
					Log.d(LOG_TAG, "onCreate has already been called for the network");

				return false;
			}
			else if (!isFirstInstall && enableOnFirstInstall && event.equals("onStart"))
			{
				//onStart has already been called from inside checkFirstInstall
				if(BBBLogger.getLevel() >= 4)
					Log.d(LOG_TAG, "onStart has already been called for the network");

				return false;
			}
			else if (!isFirstInstall && enableOnFirstInstall && event.equals("onResume"))
			{
				//onResume has already been called from inside checkFirstInstall
				if(BBBLogger.getLevel() >= 4)
					Log.d(LOG_TAG, "onResume has already been called for the network");

				return false;
			}
			else
			{
				return true;
			}
		}
		else
		{
			// Outside the first session every event is passed on.
			return true;
		}
	}

	/**
	 * "percent" picks at random, weighted by rank, among untried networks. "priority" picks the
	 * first untried network in list order, which loadPlacementsFromJSON has sorted. Any other
	 * rankType, or no untried network, gives null, which loadPlacement treats as all networks
	 * failed.
	 */
	private static BBBNetwork getNextNetwork(List<BBBNetwork> networks, String rankType)
	{
		if(BBBLogger.getLevel() >= 2)
			Log.d(LOG_TAG, "getNextNetwork");
		if(rankType.equalsIgnoreCase("percent"))
		{
			if(BBBLogger.getLevel() >= 4)
				Log.d(LOG_TAG, "RankType is percentage");
			int totalRank = 0;
			
			for(BBBNetwork n: networks)
			{
				if(!n.loadAttempted)
					totalRank += n.rank;
			}

			int cumulativeRank = 0;
			// Example with untried ranks 50, 30, 20: totalRank is 100 and rngNetwork falls in
			// 0..99. Values 0–49 pick the first network, 50–79 the second and 80–99 the third.
			// With the first already attempted, the total is 50, so 0–29 picks the second and
			// 30–49 the third.
			int rngNetwork = (int)(Math.random() * totalRank);
			
			for(BBBNetwork network: networks)
			{
				if(!network.loadAttempted)
				{
					// Attempted networks add nothing to cumulativeRank, so the ranges stay
					// contiguous. When the ranks add up to 0, no range can match and the method
					// returns null.
					if(rngNetwork >= cumulativeRank && 
					   rngNetwork < (cumulativeRank + network.rank) )
					{
						if(BBBLogger.getLevel() >= 3)
							Log.d(LOG_TAG, "getNextNetwork returning: " + network.name);
						return network;
					}
	
					cumulativeRank += network.rank;
				}
			}
		}
		else if(rankType.equalsIgnoreCase("priority"))
		{
			if(BBBLogger.getLevel() >= 4)
				Log.d(LOG_TAG, "RankType is priority");
			for(int x = 0; x < networks.size(); x++)
			{
				if(!networks.get(x).loadAttempted)
				{
					if(BBBLogger.getLevel() >= 3)
						Log.d(LOG_TAG, "getNextNetwork: " + networks.get(x).name);
					return networks.get(x);
				}
			}
		}
	
		return null;
	}
	
	/**
	 * Linear, case-insensitive search that returns the first match. A null name matches nothing,
	 * because equalsIgnoreCase(null) is false.
	 */
	private static Placement getPlacementFromString(String pls)
	{
		if(BBBLogger.getLevel() >= 3)
			Log.d(LOG_TAG, "getPlacementFromString: " + pls);
		
		for(Placement placement: placements)
		{
			if(placement.name.equalsIgnoreCase(pls))
			{
				if(BBBLogger.getLevel() >= 4)
					Log.d(LOG_TAG, "found placement: " + pls);
				return placement;
			}
		}
		
		if(BBBLogger.getLevel() >= 3)
			Log.d(LOG_TAG, "Placement not found. Returning Null ");
		return null;
	}
	
	private static void resetLoadStatusOfNetworks(List<BBBNetwork> networks)
	{
		if(BBBLogger.getLevel() >= 3)
			Log.d(LOG_TAG, "resetLoadStatusOfNetworks");
		for(BBBNetwork n: networks)
		{
			n.loadAttempted = false;
		}
	}
	
	/**
	 * Appends placements and does not clear the list first, which is why callers empty it before a
	 * download. Returns false for null text or a JSONException, and the exception case also clears
	 * the list, so a configuration that breaks halfway leaves no placements. Empty text throws in
	 * the JSONObject constructor, so an empty cache falls through to the next source.
	 */
	private static boolean loadPlacementsFromJSON(String jsonData)
	{
		if(BBBLogger.getLevel() >= 3)
			Log.w(LOG_TAG, "loadPlacementsFromJSON");
		if(jsonData == null)
		{
			if(BBBLogger.getLevel() >= 2)
				Log.w(LOG_TAG, "loadMediation: null jsonData");
			return false;
		}
		
		else
		{
			if(BBBLogger.getLevel() >= 4)
				Log.d(LOG_TAG, "loadPlacementsFromJSON: " + jsonData);
			// convert the json string into a json object
			try
			{
				final JSONObject jsonObj = new JSONObject(jsonData);
				
				if(jsonObj != null)
				{
					// gets the uaID and mediation ID and sets the strings for those values
					uaID 		= jsonObj.getString("uaid");
					mediationID = jsonObj.getString("mediationid");
					
					// gets the mediation key from within the json
					JSONArray mediation = jsonObj.getJSONArray("mediation");
					// Go through each placement in the mediation key
					long currentTime = System.currentTimeMillis();
					// Each entry needs "placement", "type" and "networks". Every network needs
					// "name" and "rank", while "type" (default "interstitial") and a "params"
					// object are optional.
					for(int x = 0; x < mediation.length(); x++)
					{
						// get the current placement
						JSONObject placement = mediation.getJSONObject(x);
	
						// create and set the placement name
						Placement p = new Placement();
						p.name = placement.getString("placement");
						p.rankType = placement.getString("type");
						p.loadedNetwork = null;
						p.autoShow = false;
						
						// create the list used to hold all of the networks
						p.networks = new ArrayList<BBBNetwork>();
						// Placement and networks share the stamp that callbacks compare against to
						// tell current from stale.
						p.timeCreated = currentTime;
						
						// gets the networks key from within the current placement
						JSONArray networks = placement.getJSONArray("networks");
						
						// go through each network
						for(int y = 0; y < networks.length(); y++)
						{
							JSONObject network = networks.getJSONObject(y);
							String networkName = network.getString("name");
							int networkRank = network.getInt("rank");
							// Passed to init upper-cased, so the default reaches the network as
							// "INTERSTITIAL".
							String networkType = network.optString("type", "interstitial");

							// create and fill a hash with all of the parameters associated with the network 
							HashMap<String, String> params = new HashMap<String, String>();
							// does the network key have any params (params are optional)
							if(network.has("params"))
							{
								// if it contains params, add all of those params to the network hash
								JSONObject paramsJSON = network.getJSONObject("params");
								// Every key of "params" goes into the map with its value read as a
								// string, so the network gets the configured settings unchanged.
								Iterator<?> keys = paramsJSON.keys();
								while( keys.hasNext() )
								{
									String key = (String)keys.next();
									String value = paramsJSON.getString(key);
									params.put(key, value);
								}
							}
							
							try 
							{
								// create a new instance of the network class
								if(BBBLogger.getLevel() >= 3)
									Log.d(LOG_TAG, "Attempting to initialize new network: " + networkName);
								// Network classes are found as com.dradavex.ads.BBB + name
								// and need a no-arg constructor. A class that fails is logged and
								// left out. A placement whose networks all fail keeps an empty
								// list, which loadPlacement reports as all networks failed.
								BBBNetwork n = (BBBNetwork)Class.forName("com.dradavex.ads.BBB" + networkName).newInstance();
							
								// Hands the network its name, placement, creation time, rank, user ID,
								// type and the parameters from the config
								if(BBBLogger.getLevel() >= 4)
									Log.d(LOG_TAG, "Network parameters: placement: " + p.name + " rank: " + networkRank + " user ID: " + userID + " type: " + networkType.toUpperCase() );
								// Networks are constructed and initialized one by one. A failure
								// in either step drops only that network from this placement.
								n.init(networkName, p.name, currentTime, networkRank, userID, networkType.toUpperCase(), params);
								
								// add the newly created network and all of its settings to the list of networks in the current placement
								p.networks.add(n);	
							}
	
							catch(Exception e)
							{
								Log.e(LOG_TAG, "Network: " + networkName + " failed to initialize, " + e.toString());	
							}
						}
						
						// sorts the networks by rank
						Collections.sort(p.networks);
						// adds placement to placements list
						placements.add(p);
					}
					// Stored only after every placement has parsed.
					mediationString = jsonData;
					return true;
				}
				
				else
				{
					if(BBBLogger.getLevel() >= 1)
						Log.w(LOG_TAG, "loadMediation: null jsonObj");
					return false;
				}
			}
			catch(JSONException e)
			{
				if(BBBLogger.getLevel() >= 1)
					Log.e(LOG_TAG, "malformed JSON data in mediation: " + e.toString());
				// Throws away placements added before the bad entry, so a partly parsed
				// configuration is never used.
				placements.clear();
				return false;
			}
		}
	}
	
	/**
	 * Builds, for the test overlay, each placement's name together with its network names in
	 * sorted order.
	 */
	private static List<BBBAdTest.TestPlacementInfo> getTestPlacements()
	{
		  ArrayList<BBBAdTest.TestPlacementInfo> testPlacements = new ArrayList<BBBAdTest.TestPlacementInfo>();
		  for(int i = 0; i < BBBMediator.placements.size(); i++)
		  {
		       ArrayList<String> networkNames = new ArrayList<String>();
		       for(int k = 0; k  < BBBMediator.placements.get(i).networks.size(); k++)
		       {
		           networkNames.add(BBBMediator.placements.get(i).networks.get(k).name);
		       }
		      testPlacements.add(new BBBAdTest.TestPlacementInfo(BBBMediator.placements.get(i).name, networkNames));
		  }
		
		  return testPlacements;
	}

	/**
	 * Reads the bundled R.raw.settings resource line by line as UTF-8 and ends every line with
	 * "\n". On any failure it returns "" or whatever was read before the error, and it closes the
	 * stream either way.
	 */
	public static String getLocalMedJSON()
	{
		String fileAsString = "";
		InputStream raw = null;

		try
		{
			raw = BBBAds.getActivity().getResources().openRawResource( R.raw.settings );
			BufferedReader buf = new BufferedReader( new InputStreamReader(raw, "UTF8" ) );

			String line = buf.readLine();
			StringBuilder sb = new StringBuilder();

			while( line != null )
			{
				sb.append( line ).append("\n");
				line = buf.readLine();
			}

			fileAsString = sb.toString();
		}
		catch(  Exception e )
		{
			if(BBBLogger.getLevel() >= 2)
				Log.w(LOG_TAG, "Get Local Mediation JSON failed for reason: " + e);
		}
		finally
		{
			try
			{
				if(raw != null)
					raw.close();
			}
			catch( Exception e ) { }
		}

		return fileAsString;
	}

	/**
	 * Prefers the configuration already in memory, then the cached one, then the bundled resource.
	 * A cached value that is found is also kept in networkString for later calls.
	 */
	public static String getNetworkString()
	{
		if( networkString.equals("") )
		{
			if(BBBLogger.getLevel() >= 4)
				Log.d(LOG_TAG, "Network string == null, getting string from cache");
			networkString = BBBAds.getContext().getSharedPreferences( BBBAds.getContext().getPackageName() + ".bbb.networkCache",  Context.MODE_PRIVATE ).getString( "bbb.networkCache", "" );
		}

		String returnValue = "";

		if( networkString.equals( "" ) == false )
		{
			if(BBBLogger.getLevel() >= 4)
				Log.d(LOG_TAG, "Returning network string: " + networkString);
			returnValue = networkString;
		}

		else
		{
			if(BBBLogger.getLevel() >= 4)
				Log.d(LOG_TAG, "Could not get a Network String, returning the local mediation string");
			returnValue = getLocalMedJSON();
		}


		return returnValue;
	}
	
	/**
	 * Background download with fallbacks: server response, then the cached response, then the
	 * bundled resource. The first one that parses becomes the placements and networkString, and
	 * the game gets mediationSucceeded. If all three fail it gets mediationFailed.
	 */
	private static class AsyncMediationDataGetter extends AsyncTask<String, Void, Void> {
	    @Override
	    protected Void doInBackground(String... params) {
	        
	    	deviceParams = "";

	    	// add mediation version to the request
	    	deviceParams = deviceParams.concat("mv=" + MEDIATION_VERSION);
	    	
	    	// add base device parameters to the request
	    	deviceParams = deviceParams.concat("&androidID=" + BBBDeviceDataGrabber.getAndroidID());
	    	// Device identifiers, app version, OS, device, model and location are all sent with
	    	// each request.
	    	deviceParams = deviceParams.concat("&androidAdID=" + BBBDeviceDataGrabber.getAndroidAdvertisingID());
			deviceParams = deviceParams.concat("&gameVersion=" + BBBDeviceDataGrabber.getGameVersionName());
			deviceParams = deviceParams.concat("&versionCode=" + BBBDeviceDataGrabber.getGameVersionCode());
			
			// other params
			deviceParams = deviceParams.concat("&osVersion=" + BBBDeviceDataGrabber.getOSVersion());
			deviceParams = deviceParams.concat("&device=" + BBBDeviceDataGrabber.getDevice());
			deviceParams = deviceParams.concat("&model=" + BBBDeviceDataGrabber.getModel());
			deviceParams = deviceParams.concat("&userLocation=" + BBBDeviceDataGrabber.getUserLocation());
	    	
	        HttpURLConnection connection = null;
	        try 
	        {
	        	if(BBBLogger.getLevel() >= 3)
	        		Log.d(LOG_TAG, "Getting Mediation");
	            // baseURL is read here, on the background thread, when the task runs.
	            URL url = new URL(baseURL);
	            connection = (HttpURLConnection) url.openConnection();
	            connection.setDoOutput(true);
	            connection.setRequestMethod("POST");

	            // add the mediation specific parameters to the request
	            String parameters = deviceParams + (params[0].length() > 0 ? "&"+params[0] : "");
	            // The body is form-style text, e.g. deviceParams followed by "&level=3". When the
	            // game passes no parameters, no "&" is added.
	            if(BBBLogger.getLevel() >= 3)
	            	Log.d(LOG_TAG, "mediation parameters: " + parameters);
	            
	            connection.setRequestProperty("Content-Length", "" + 
	                    Integer.toString(parameters.getBytes().length));
	            
	            DataOutputStream wr = new DataOutputStream(
	                    connection.getOutputStream());
	            
	            // writeBytes sends the low byte of each char of the body.
	            wr.writeBytes(parameters);
	            wr.flush();
	            wr.close();
	            
	            // capture the server response and save it to a string
	            InputStream response = connection.getInputStream();
	            BufferedReader reader = new BufferedReader(new InputStreamReader(response));
	            String result = "";
	            String line = "";
	            // The response is joined line by line, each line ending in "\n".
	            while((line = reader.readLine()) != null) {
	                result += line + "\n";
	            }
	            response.close();
	            reader.close();
	            
	            if(BBBLogger.getLevel() >= 4)
	            	Log.d(LOG_TAG, "Mediation String recieved: " + result);
	            
	            //if the server returns a valid string
	            if(loadPlacementsFromJSON(result))
	            {
	            	// Caching happens only after a server response has parsed, so a bad response
	            	// never replaces a good cache.
	            	BBBAds.mediationSucceeded();
	            	//If the string is valid, cache it
	        		if(BBBLogger.getLevel() >= 3)
	        			Log.d(LOG_TAG, "Caching Ad Network Preferences");
	        		SharedPreferences networkCache = BBBAds.getContext().getSharedPreferences(BBBAds.getContext().getPackageName() + ".bbb.networkCache", Context.MODE_PRIVATE);
	                SharedPreferences.Editor editor = networkCache.edit();
	                editor.putString("bbb.networkCache", result);
	                editor.commit();
	                // Only a response that parsed is kept, both in memory and in the cache.
	                networkString = result;
	                // Check for test user code
	                try
	                {
	                	final JSONObject jsonObj = new JSONObject(result);
	                	if(jsonObj != null)
	                	{
	                		// A "test_mode" key, whatever its value, shows the test overlay with
	                		// the placements just loaded and marks the reporter as a test user.
	                		if(jsonObj.has("test_mode"))
	                		{	
	                			BBBAdTest.createUIOverlay(getTestPlacements());
	                			BBBReporter.setIsTestUser(true);
	                		}
	                	}
	                }
	                catch(JSONException e)
					{
						Log.e(LOG_TAG, "malformed JSON data in mediation: " + e.toString());
					}
	            }
				//if the server returns an invalid string
	            else
	            {
	            	if(BBBLogger.getLevel() >= 3)
	            		Log.w(LOG_TAG, "Corrupted data from network, trying cached network preferences");
	        		// An empty default fails to parse and falls through to the bundled resource.
	        		String cachedData = BBBAds.getContext().getSharedPreferences(BBBAds.getContext().getPackageName() + ".bbb.networkCache", Context.MODE_PRIVATE).getString("bbb.networkCache", "");
		
	            	if(loadPlacementsFromJSON(cachedData))
	            	{
	            		if(BBBLogger.getLevel() >= 3)
	            			Log.d(LOG_TAG, "Mediation succeeded");
	                	BBBAds.mediationSucceeded();
	                	networkString = cachedData;
	            	}
	            	//if the cached data is not valid, fall back on the local json
	            	else
	            	{
	            		if(BBBLogger.getLevel() >= 3)
	            			Log.w(LOG_TAG, "Corrupted data from network, no cached preferences, using local JSON data");
	            		String localMed = getLocalMedJSON();
	            		if(loadPlacementsFromJSON( localMed) )
	            		{
	            			networkString = localMed;
	            			if(BBBLogger.getLevel() >= 3)
	                			Log.d(LOG_TAG, "Mediation succeeded");
	            			BBBAds.mediationSucceeded();
	            		}
	            		else
	            		{
	            			if(BBBLogger.getLevel() >= 3)
	                			Log.d(LOG_TAG, "Mediation Failed");
	            			BBBAds.mediationFailed();
	            		}
	            	}
	            }
	        } 
	        // Any failure while contacting the server falls back on the cached,
	        // then the local data.
	        catch(Exception e) {
	        	// The catch also covers a server that cannot be reached or returns an error
	        	// status. The same cache-then-resource order follows.
	        	if(BBBLogger.getLevel() >= 3)
	        		Log.e(LOG_TAG, "Failure to recieve network data from server, trying cached network preferences");
	    		String cachedData = BBBAds.getContext().getSharedPreferences(BBBAds.getContext().getPackageName() + ".bbb.networkCache", Context.MODE_PRIVATE).getString("bbb.networkCache", "");
		
	        	if(loadPlacementsFromJSON(cachedData))
	        	{
	        		networkString = cachedData;
	        		if(BBBLogger.getLevel() >= 3)
	        			Log.d(LOG_TAG, "Mediation succeeded");
	            	BBBAds.mediationSucceeded();
	        	}
	        	//if the cached data is not valid, fall back on the local json
	        	else
	        	{
	        		if(BBBLogger.getLevel() >= 3)
	        			Log.w(LOG_TAG, "Failure to recieve network data from server and cache, using local JSON data");
	        		String localMed = getLocalMedJSON();
	        		if(loadPlacementsFromJSON( localMed) )
	        		{
	        			networkString = localMed;
	        			if(BBBLogger.getLevel() >= 3)
	        				Log.d(LOG_TAG, "Mediation succeeded");
	        			BBBAds.mediationSucceeded();
	        		}
	        		else
	        		{
	        			if(BBBLogger.getLevel() >= 3)
	        				Log.d(LOG_TAG, "Mediation Failed");
	        			BBBAds.mediationFailed();
	        		}	            	
	        	}
	        }
	        
	        // Runs on success and after the catch alike, so the connection is released on both
	        // paths.
	        if(connection != null) {
	            connection.disconnect(); 
	        }
	        return null;
	    }
	}
	
	/**
	 * Sends a single GET for the impression and follows one 301 or 302 by hand. The response body
	 * is never read, and a non-200 status or an exception is only logged.
	 */
	private static class AsyncBrandedAdImpressionSender extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... params) {
		    HttpURLConnection connection = null;
		    try 
		    {
		    	String parameters = params[0] + "&sz=1x1&c=" + params[1]; 
		    	String url = brandedAdBaseURL + parameters;
		    	if(BBBLogger.getLevel() >= 3)
		    		Log.d(LOG_TAG, "Sending branded ad impression to: " + url);
		        URL obj = new URL(url);
		        connection = (HttpURLConnection) obj.openConnection();
		        // setFollowRedirects is a static setting and changes the default for every
		        // HttpURLConnection created later in the process.
		        HttpURLConnection.setFollowRedirects( true );
		        connection.setRequestMethod("GET");
		        // normally, 3xx is redirect
		        if (connection.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP
		            || connection.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM)
		        {
		            // The Location header becomes the new request, and only one hop is followed
		            // here.
		            String newURL = connection.getHeaderField("Location");
		            connection = (HttpURLConnection) new URL(newURL).openConnection();
		            connection.setRequestMethod("GET");
		            if(BBBLogger.getLevel() >= 3)
		            	Log.d(LOG_TAG, "Redirecting to: " + newURL);
		        }
		        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
		        {
		        	Log.e(LOG_TAG, "Response Code: " + connection.getResponseCode());
		        	Log.e(LOG_TAG, "Response Message: " + connection.getResponseMessage());
		        }
		    } 
		    catch (Exception e) 
		    {
		    	Log.e(LOG_TAG, "Something happened when trying to get the ad URL: " + e.toString() + " stack: ", e);
		    }
		    if(connection != null) 
	        {
	            connection.disconnect(); 
	        }
		    return null;
		}
	}
	
	/**
	 * Keeps the network and its load param so a timeout sends the next network the same param.
	 */
	private static class TimeoutTask extends TimerTask
	{
		private BBBNetwork network;
		private String loadParam;
		
		public TimeoutTask(BBBNetwork n, String lp)
		{
			network = n;
			loadParam = lp;
		}
		
		@Override
		public void run()
		{
			if(BBBLogger.getLevel() >= 3)
				Log.d(LOG_TAG, "Ad network (" + network.name + ") load timed out, trying next available network");
			// Runs on the timer's daemon thread, not the UI thread. A timeout goes through the
			// same path as a reported failure, so the next network is tried; loadFailed and
			// loadSucceeded are synchronized, so it never runs inside a callback on the UI thread.
			loadFailed( network, BBBNetworkEvent.MEDIATION_LOAD_TIMEOUT, loadParam);
		}
	}
	
	/**
	 * One entry per configured placement. loadedNetwork is non-null only while an ad is ready to
	 * show, and timeCreated matches the stamp of its own networks.
	 */
	private static class Placement
	{
		public String name;
		public String rankType;
		/**
		 * Set by loadSucceeded, and cleared by showPlacement and getNativeIconImgData.
		 */
		public BBBNetwork loadedNetwork;
		/**
		 * Set when a show had to start a load. loadSucceeded shows as soon as a network loads.
		 */
		public boolean autoShow;
		/**
		 * Sorted by BBBNetwork's natural order. Priority mode tries the networks in this order.
		 */
		public List<BBBNetwork> networks;
		public long timeCreated;
		/**
		 * At most one per placement. Each start replaces the previous timer.
		 */
		private Timer loadTimeoutTimer;
		
		/**
		 * Called on the UI thread just before the network's load. The timer calls loadFailed after
		 * LOAD_TIMEOUT unless cancelLoadTimer runs first.
		 */
		public void startLoadTimer(BBBNetwork network, String loadParam)
		{
			if(BBBLogger.getLevel() >= 3)
				Log.d(LOG_TAG, "Starting load timer for network: " + network.name + " and parameter: " + loadParam);
			TimeoutTask tt = new BBBMediator.TimeoutTask(network, loadParam);
			// A load asked for again before the last one answered replaces its timer.
			if(loadTimeoutTimer != null)
				loadTimeoutTimer.cancel();
			// A daemon Timer does not keep the process alive. Each start makes a new timer with
			// its own thread, and cancel stops it.
			loadTimeoutTimer = new Timer("load_timeout", true);
			loadTimeoutTimer.schedule(tt, LOAD_TIMEOUT);
		}
		
		/**
		 * Returns whether a timer was there to cancel. The callers in this class ignore the
		 * result.
		 */
		public boolean cancelLoadTimer()
		{
			if(BBBLogger.getLevel() >= 3)
				Log.d(LOG_TAG, "Cancelling load timer");
			if(loadTimeoutTimer != null)
			{
				loadTimeoutTimer.cancel();
				loadTimeoutTimer = null;
				if(BBBLogger.getLevel() >= 3)
					Log.d(LOG_TAG, "Load timer successfully cancelled");
				return true;
			}
			else
			{
				if(BBBLogger.getLevel() >= 3)
					Log.d(LOG_TAG, "Failed to cancel load timer, timer == null");
				return false;
			}
		}
		
		/**
		 * True from startLoadTimer until cancelLoadTimer clears the field. A timer that has
		 * already fired still counts as active until then.
		 */
		public boolean isTimerActive()
		{
			if(BBBLogger.getLevel() >= 3)
				Log.d(LOG_TAG, "Is timer active? " + (loadTimeoutTimer != null));
			return loadTimeoutTimer != null;
		}
	}
}
