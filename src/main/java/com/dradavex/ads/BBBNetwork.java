package com.dradavex.ads;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *
 * Base Network Class for all ad networks 
 *
 */
public class BBBNetwork implements Comparable<BBBNetwork> {
	private static final String LOG_TAG = "BBBNetwork";
	
	public static boolean enableOnFirstInstall = false;

	/***REQUIRED: Ad Types***/
	public enum AdType { INTERSTITIAL, VIDEO, LIST, TRACKER, REWARD, NATIVE };

	/***REQUIRED: Network Timers***/
	// Time a network stays locked after the lock is started
	private static final long NETWORK_LOCK = 60 * 1000; //60 seconds

	/***[Ad Load query varibales]***/
	public String name;	// unique id of the network
	public AdType type;	// indicates the ad type for this network
	public long timeCreated;	// when the network was created
	public int rank; // rank of the network, used for ordering
	public boolean loadAttempted; // indicates if a load request was made for the network
	public boolean locked; // indicates if a network is currently locked
	public long latencyTime;
	public String placement; // placement name associated with this network
	public HashMap<String, String> params = null; // optional parameters specific to the network
	private Timer networkLockTimer; // timer to determine when a network has timed out

	/***REQUIRED: Custom Network Methods***/
	/***Initialization function call for network***/
	public void initReal(String userID) {}
	/***Load function call for Load Intrstitial***/
	public void load(String placement) {}
	/***Show function call for load Interstitial***/
	public void show(String placement) {}
	/***Called when a native ad of this network is clicked***/
	public void onNativeAdClick(BBBNativeAd nativeAd) {}
	/***Called when a native ad of this network gets an impression***/
	public void onNativeAdImpression(BBBNativeAd nativeAd) { }

	/***
	 * Base Network call to initilize and define the values that are used for the mediation's logic to determine network's order and queries.
	 * This will make the call to initReal which is called in each of the networks to initalize its network.
	 */
	public final void init(String name, String placement, long timeCreated, int rank, String accountUid, String adType, HashMap<String, String> extraParams) {
		this.name = name;
		this.placement = placement;
		this.timeCreated = timeCreated;
		this.rank = rank;
		this.loadAttempted = false;
		this.locked = false;
		this.params = extraParams;
		// An empty type defaults to INTERSTITIAL. Any other value must exactly match an AdType
		// name, or valueOf throws IllegalArgumentException and initReal is never called.
		if (adType.isEmpty()) {
			adType = "INTERSTITIAL";
		}
		type = AdType.valueOf(adType);
		
		if (BBBLogger.getLevel() >= 3) {
			String extraParamString = this.params == null ? "null" : this.params.toString();
			Log.d(LOG_TAG, "Created BBBNetwork with name: " + this.name + ", placement: " + this.placement + ", rank: " + this.rank + ", type: " + adType  + ", and params: " + extraParamString);
		}
		// initReal runs last, after every field is set, so subclasses can read name, placement and
		// params during their own setup.
		initReal(accountUid);
	}

	/***
	 * Indicate that a network's ad is loading, and lock it from receiving any more ad load requests
	 */
	public void startNetworkLock() {
		if (BBBLogger.getLevel() >= 3) {
			Log.d(LOG_TAG, "Attempting to start network lock for network: " + this.name + ", with placement: " + this.placement);
		}
		// The timer is started on the UI thread of the BBBAds activity. locked becomes true only
		// when that runnable runs, not when this method returns.
		BBBAds.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				startLockTimer();
			}
		});
	}
	/***
	 * Cancel the network lock, allowing the network to receive load requests again
	 * @return true if the lock Timer was canceled
	 */
	public boolean cancelNetworkLock() {
		// Returns false only when no timer is stored. After a lock times out, the timer field is
		// still set, so cancelling then also returns true.
		boolean wasCanceled = cancelLockTimer();
		if (BBBLogger.getLevel() >= 3) {
			Log.d(LOG_TAG, "Attempted to cancel network lock for network: " + this.name + ", with placement: " + this.placement + ". Was the network lock successfully canceled?: " + wasCanceled);
		}
		return wasCanceled;
	}

	/***Fetch the particular JSON Object for a given network, returns null in case of failure***/
	public static JSONObject getJSONNetwork(String network, String json) {
		try { //Fetch Keys
			JSONObject root = new JSONObject(json);
			JSONObject keys = root.getJSONObject("networkkeys");
			JSONArray networksJ = keys.getJSONArray("networks");

			for (int i = 0; i < networksJ.length(); i++) { 
				// Expects {"networkkeys":{"networks":[{"name":...}]}} and returns the first entry
				// whose name matches exactly. A parse error or no match returns null.
				if (networksJ.getJSONObject(i).getString("name").equals(network)) {
					return networksJ.getJSONObject(i);
				}
			}
		} catch (Exception e) {
			if (BBBLogger.getLevel() >= 1) {
				Log.e(LOG_TAG, "Problem parsing JSON for reason:" + e.toString());
			}
		}
		return null;
	}

	/***Ad Network Lifecycle Callback Methods***/
	public static void onCreate() {}
	public static void onStart() {}
	public static void onResume() {}
	public static void onPause() {}
	public static void onStop() {}
	public static void onDestroy() {}
	public static boolean onBackPressed() { return false; }
	public static void onReceive(Context context, Intent intent) {}

	/**
	 * Higher rank sorts first. For example, this.rank 5 against other.rank 3 gives 3 - 5 = -2, so
	 * this network comes first.
	 */
	@Override
	/***
	 * Comparing one BBBNetwork object to another for simple order calculation purposes
	 * Currently sorts by highest ranked
	 */
	public int compareTo(BBBNetwork otherNetwork) {
		// higher ranked networks sort first
		return (otherNetwork.rank - this.rank);
	}

	/***
	 * Method attempts to start the timer to schedule the network lock, resetting the network locked values appropriately for this network.
	 */
	private void startLockTimer() {
		if (BBBLogger.getLevel() >= 2) {
			Log.d(LOG_TAG, "Scheduling network lock on network " + this.name + ", expires in 60 seconds");
		}
		// A lock started again replaces the old one, whose timer would otherwise clear this lock early.
		if (this.networkLockTimer != null) {
			this.networkLockTimer.cancel();
		}
		// The Timer is a daemon thread, so a pending lock does not keep the process alive.
		this.networkLockTimer = new Timer("lock_network", true);
		// The lock expires after NETWORK_LOCK = 60 * 1000 = 60000 ms.
		this.networkLockTimer.schedule(new NetworkLock(this, this.networkLockTimer), NETWORK_LOCK);	// 1 Minute timer
		this.locked = true;
	}

	/***
	 * Method attempts to cancel the timer schedule, resetting the network locked values appropriately for this network.
	 */
	private boolean cancelLockTimer() {
		boolean wasCanceled = false;
		if (this.networkLockTimer != null) {
			if (BBBLogger.getLevel() >= 2) {
				Log.d(LOG_TAG, "network lock (" + this.name + ") cancelled");
			}
			this.networkLockTimer.cancel();
			this.networkLockTimer = null;
			this.locked = false;
			wasCanceled = true;
		}
		return wasCanceled;
	}

	/***
	 * Class NetworkLock is invoked on a timed schedule to reset a given networks lock at a given time.
	 */
	private static class NetworkLock extends TimerTask {
		private BBBNetwork network;
		private Timer timer;
		public NetworkLock(BBBNetwork connected_network, Timer lock_timer) {
			this.network = connected_network;
			this.timer = lock_timer;
		}
		@Override
		public void run() {
			if (BBBLogger.getLevel() >= 2) {
				Log.d(LOG_TAG, "ad network (" + this.network.name + ") lock timed out, releasing lock");
			}
			// Runs on the Timer thread. It clears locked and ends its timer's thread, but leaves
			// networkLockTimer set on the network.
			this.network.locked = false;
			this.timer.cancel();
		}
	}
}
