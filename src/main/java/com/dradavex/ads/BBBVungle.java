/*
 * Adapts the Vungle SDK to the mediator's network interface. Static lifecycle hooks set up one
 * shared VunglePub with every distinct Vungle placement found in the mediation JSON, and each
 * instance loads and shows the single placement named in its params. Before each load or show, the
 * instance makes itself the SDK's event listener, and the SDK callbacks then become BBBMediator
 * load, show, dismiss and click reports. onCreate has to run first so the SDK knows the
 * placements. The user ID stored by initReal is shared by all instances and goes with every
 * playAd.
 */
package com.dradavex.ads;

import android.util.Log;

import com.vungle.publisher.AdConfig;
import com.vungle.publisher.Orientation;
import com.vungle.publisher.VungleAdEventListener;
import com.vungle.publisher.VungleInitListener;
import com.vungle.publisher.VunglePub;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BBBVungle extends BBBNetwork implements VungleAdEventListener {
	private static final String LOG_TAG = "BBBVungle";

	/**
	 * Held in a static field so the logging listener added in onCreate stays referenced
	 * independently of any instance.
	 */
	private static AvailabilityListener availabilityListener = null;
	/**
	 * Shared by all instances; starts empty and changes only through setUser, so a later invalid
	 * ID keeps the previous valid one.
	 */
	private static String mUserID = "";
	
	static final VunglePub vunglePub = VunglePub.getInstance();
	
	/**
	 * True only between this instance's loadAd request and the first availability update for its
	 * placement, so one load gives exactly one result.
	 */
	private boolean isPlacementLoading = false;
	
	@Override
	public void initReal(String userID) {
		if(BBBLogger.getLevel() >= Log.DEBUG) Log.d(LOG_TAG, "initReal");
		
		setUser(userID);
	}

	@Override
	public void load(String adUnitID) {
		if(BBBLogger.getLevel() >= Log.DEBUG) Log.d(LOG_TAG, "load");
		latencyTime = System.currentTimeMillis();
		// Cleared first so that an update arriving when the ad is already playable is not reported
		// as a second load result.
		isPlacementLoading = false;
		
		String placement = getVunglePlacement();
		if(BBBLogger.getLevel() >= Log.DEBUG) Log.d(LOG_TAG, "load got Vungle placement: \"" + placement + "\"");

		// Registered before the request so an availability update fired right after loadAd reaches
		// this instance.
		vunglePub.clearAndSetEventListeners(this);
		// An ad that is already cached is reported at once; otherwise the result arrives later
		// through onAdAvailabilityUpdate.
		if(vunglePub.isAdPlayable(placement)) {
			BBBMediator.loadSucceeded(this);
		}else {
			isPlacementLoading = true;
			vunglePub.loadAd(placement);
		}
	}

	@Override
	public void show(String placement) {
		if(BBBLogger.getLevel() >= Log.DEBUG) Log.d(LOG_TAG, "show");
		
		latencyTime = System.currentTimeMillis();

		// The placement argument is replaced by the one from this instance's params, the same one
		// load used.
		placement = getVunglePlacement();
		if(BBBLogger.getLevel() >= Log.DEBUG) Log.d(LOG_TAG, "show got Vungle placement: " + placement);

		vunglePub.clearAndSetEventListeners(this);
		if(BBBLogger.getLevel() >= Log.DEBUG) Log.d(LOG_TAG, "show with userID: " + mUserID);
		// Each show builds a fresh config carrying the stored user ID, matching the video's
		// orientation and with sound on.
		AdConfig overrideConfig = new AdConfig();
		overrideConfig.setIncentivizedUserId(mUserID);
		overrideConfig.setOrientation(Orientation.matchVideo);
		overrideConfig.setSoundEnabled(true);
		if(vunglePub.isAdPlayable(placement)) {
			vunglePub.playAd(placement, overrideConfig);
		}else {
			// Not playable now, so the show fails immediately and no SDK callback follows for it.
			BBBMediator.showFailed(this, BBBNetworkEvent.NETWORK_SHOW_FAILED);
		}
		
	}
	
	/**
	 * Reads the mediation JSON twice: the first pass gathers each distinct Vungle placement across
	 * all mediation entries, and the second gets the app ID. Both go to the SDK's init. A parse
	 * error in the first pass is only logged, so init still runs with whatever placements were
	 * gathered. An error in the second pass, such as a missing appID, skips init and the
	 * availability listener. Example: two entries both listing Vungle with placement X give a
	 * single X.
	 */
	public static void onCreate() {
		if(BBBLogger.getLevel() >= Log.DEBUG) Log.d(LOG_TAG, "onCreate");
		
		List<String> placements = new ArrayList<String>();

		try {
			String networkString = BBBMediator.getNetworkString();
			JSONObject mediatorJSON = new JSONObject(networkString);
			JSONArray mediationArray = mediatorJSON.getJSONArray("mediation");

			for (int p = 0; p < mediationArray.length(); p++) {
				JSONObject placementJSON = mediationArray.getJSONObject(p);
				JSONArray networksArray = placementJSON.getJSONArray("networks");

				for (int n = 0; n < networksArray.length(); n++) {
					JSONObject networkJSON = networksArray.getJSONObject(n);
					String networkName = networkJSON.getString("name");
					// Entries for other networks, and Vungle entries without params.placement, add
					// nothing.
					if(networkName.equals("Vungle")) {
						if(networkJSON.has("params")) {
							JSONObject paramsJSON = networkJSON.getJSONObject("params");
							
							if(paramsJSON.has("placement")) {
								// Check duplicate placements
								if(!placements.contains(paramsJSON.getString("placement"))){
									if(BBBLogger.getLevel() >= Log.INFO) Log.d(LOG_TAG, "Adding placement ID: " + paramsJSON);
									placements.add(paramsJSON.getString("placement"));
								} else {									
									if(BBBLogger.getLevel() >= Log.INFO) Log.d(LOG_TAG, "Placement ID already added, skipping: " + paramsJSON);
								}			
							}
						}
					}
				}
			}
		} catch (Exception e) {
			if(BBBLogger.getLevel() >= Log.DEBUG) Log.d(LOG_TAG, "Error parsing mediation with Exception: " + e.toString());
		}
		
		try{
			// Copies the list, in first-seen order, into the array form that init takes.
			String[] placementArray = new String[placements.size()];
			for(int i=0; i<placements.size(); i++){
				placementArray[i] = placements.get(i);
			}
			
			if(BBBLogger.getLevel() >= Log.DEBUG) Log.d(LOG_TAG, "onCreate placements: " + placements);
			
			final String networkString = BBBMediator.getNetworkString();
			final JSONObject jsonObj = getJSONNetwork("Vungle", networkString);
			
			// The init result is only logged; load and show do not check it.
			vunglePub.init(BBBAds.getActivity(), jsonObj.getString("appID"), placementArray, new VungleInitListener() {
				@Override
				public void onSuccess() {
					if(BBBLogger.getLevel() >= Log.DEBUG) Log.d(LOG_TAG, "Vungle init succeeded");
				}

				@Override
				public void onFailure(Throwable error) {
					if(BBBLogger.getLevel() >= Log.DEBUG) Log.d(LOG_TAG, "Vungle init failed with error: " + error.toString());
				}
			});
			
			// Global listener that stays registered to log availability updates
			if(BBBLogger.getLevel() >= Log.DEBUG) Log.d(LOG_TAG, "Add availability Listener");
			availabilityListener = new AvailabilityListener();
			vunglePub.addEventListeners(availabilityListener);
			
			Log.d(LOG_TAG, "onCreate done!");
		} catch (Exception e){
			Log.e(LOG_TAG, "Network failed to initialize, " + e.toString());
		}
	}

	public static void onDestroy() {
		if(BBBLogger.getLevel() >= Log.DEBUG) Log.d(LOG_TAG, "onDestroy");
		
		vunglePub.clearEventListeners();
	}
	
	public static void onPause() {
		if(BBBLogger.getLevel() >= Log.DEBUG) Log.d(LOG_TAG, "onPause");
		vunglePub.onPause();
	}
	
	public static void onResume() {
		if(BBBLogger.getLevel() >= Log.DEBUG) Log.d(LOG_TAG, "onResume");
		vunglePub.onResume();
	}
	
	/**
	 * Rejects null, empty and "0"; for example initReal("0") leaves the previous ID in place.
	 */
	private static boolean validUserID(String userID) {
		return (userID != null) && (userID.isEmpty() != true) && (userID.equals("0") != true);
	}
	
	private void setUser(String userID) {
		if(validUserID(userID)) {
			if(BBBLogger.getLevel() >= Log.DEBUG) Log.d(LOG_TAG, "setUser " + userID);
			mUserID = userID;
		}
	}

	private String getVunglePlacement() {
		// Empty string when params has no placement; load and show then pass that empty ID to the
		// SDK.
		return (params.containsKey("placement") ? params.get("placement") : "");
	}
	
	@Override
	public void onAdStart(String placementReferenceId) {
		if(BBBLogger.getLevel() >= Log.DEBUG) Log.d(LOG_TAG, "onAdStart");
		// The start of playback counts as the successful show; the end is reported separately in
		// onAdEnd.
		BBBMediator.showSucceeded(this);
	}

	@Override
	public void onUnableToPlayAd(String placementReferenceId, String reason) {
		if(BBBLogger.getLevel() >= Log.DEBUG) Log.d(LOG_TAG, "onAdUnavailable: " + reason);
		BBBNetworkEvent status = BBBNetworkEvent.NETWORK_ERROR_CALLBACK;
		// The SDK's reason travels with the error event, and afterwards this instance detaches so
		// later SDK events do not reach it.
		status.addData("reason", reason);
		BBBMediator.showFailed(this, status);
		vunglePub.removeEventListeners(this);
	}

	@Override
	public void onAdEnd(String placementReferenceId, boolean wasSuccessfulView, boolean wasCallToActionClicked) {
		if(BBBLogger.getLevel() >= Log.DEBUG) Log.d(LOG_TAG, "onAdEnd wasSuccessfulView: " + wasSuccessfulView + " wasCallToActionClicked: " + wasCallToActionClicked);
		// A full view is reported as a completed dismissal. An early close goes through showFailed
		// with an incomplete-view event, after onAdStart has already reported showSucceeded.
		if (wasSuccessfulView) {
			if(BBBLogger.getLevel() >= Log.DEBUG) Log.d(LOG_TAG, "video was fully watched");
			BBBMediator.dismissed(this, BBBNetworkEvent.NETWORK_VIEW_COMPLETE);
		} else {
			if(BBBLogger.getLevel() >= Log.DEBUG) Log.d(LOG_TAG, "video was prematurely dismissed");
			BBBMediator.showFailed(this, BBBNetworkEvent.NETWORK_VIEW_INCOMPLETE);
		}
		// A click is reported in addition to the view outcome, and after it.
		if (wasCallToActionClicked) {
			BBBMediator.adClicked(this, "");
		}
		vunglePub.removeEventListeners(this);
	}

	@Override
	public void onAdAvailabilityUpdate(String placementReferenceId, boolean isAdPlayable) {
		if(BBBLogger.getLevel() >= Log.DEBUG) Log.d(LOG_TAG, "onAdAvailabilityUpdate for placement: " + placementReferenceId + " isAdPlayable?: " + isAdPlayable);
		// Updates for other placements, or for this placement when no load of this instance is
		// pending, are ignored; the flag is cleared before reporting.
		if (placementReferenceId.equals(getVunglePlacement())) {
			if (isPlacementLoading) {
				isPlacementLoading = false;
				if (isAdPlayable) {
					BBBMediator.loadSucceeded(this);
				} else {
					BBBMediator.loadFailed(this, BBBNetworkEvent.NETWORK_MISSING_DATA);
				}
			}
		}
	}

	/**
	 * Stays registered from onCreate regardless of instances and only logs availability changes;
	 * its other callbacks do nothing.
	 */
	private static class AvailabilityListener implements VungleAdEventListener {
		public AvailabilityListener(){
			if(BBBLogger.getLevel() >= Log.DEBUG) Log.d(LOG_TAG, "creating AvailabilityListener");
		}

		@Override
		public void onAdStart(String placementReferenceId) {}

		@Override
		public void onUnableToPlayAd(String placementReferenceId, String reason) {}

		@Override
		public void onAdEnd(String placementReferenceId, boolean wasSuccessfulView, boolean wasCallToActionClicked) {}

		@Override
		public void onAdAvailabilityUpdate(String placementReferenceId, boolean isAdPlayable) {
			if(BBBLogger.getLevel() >= Log.DEBUG) Log.d(LOG_TAG, "onAdPlayableChanged: " + isAdPlayable);
			
		}
	}
}
