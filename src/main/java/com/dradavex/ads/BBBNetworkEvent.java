package com.dradavex.ads;

import android.util.Log;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *			Data class to hold any network events that occur during mediation's load or show attempts
 *
 */
public enum BBBNetworkEvent {
	// 1xx: mediation events, 2xx: network events, 3xx: native ad events
	MEDIATION_LOAD_TIMEOUT(100, "Ad network load timed out"),
	MEDIATION_ALL_NETWORKS_FAILED(101, "All networks failed"),
	MEDIATION_PLACEMENT_NOT_FOUND(102, "Placement not found"),
	NETWORK_UNKNOWN_AD_TYPE(200,"Ad type unknown to this network."),
	NETWORK_ERROR_CALLBACK(201, "Recieved error callback for this network."),
	NETWORK_MISSING_DATA(202, "Missing data for this network."),
	NETWORK_LOAD_FAILED(203, "Load failed for this network."),
	NETWORK_SHOW_FAILED(204, "Show failed for this network."),
	NETWORK_NOT_READY(205, "Ad not available for this network."),
	NETWORK_UNSUPPORTED_OS_VERSION(206, "Os version not supported by this network."),
	NETWORK_VIEW_INCOMPLETE(207, "Incomplete view for this network."),
	NETWORK_EXCEPTION(208, "Exception thrown by this network."),
	NETWORK_LOCKED(209, "Ad network has been locked."),
	NETWORK_CAP_REACHED(210, "Ad limit has been reached for this network's placement."),
	NETWORK_AD_EXPIRED(211, "Requested ad has expired for this network."),
	NETWORK_SHOW_WITHOUT_LOAD(212, "Show Call Failed because there was no ad loaded."),
	NETWORK_LOAD(213, "Network loaded."),
	NETWORK_SHOW(214, "Network showed."),
	NETWORK_VIEW_COMPLETE(215, "Complete view for this network."),
	
	NATIVEAD_NO_STORAGE(300, "Unable to read/write to phone for this native ad."),
	NATIVEAD_IMAGE_LOAD_FAILED(301, "Failed to load image for this native ad."),
	NATIVEAD_IMAGE_LOAD(302, "Image load for this native ad."),
	NATIVEAD_IMPRESSION(303, "Impression for this native ad."),
	NATIVEAD_CLICK(304, "Click for this native ad."),
	NATIVEAD_DISMISS(305, "Dismiss for this native ad.");
	
	/**
	 * Each constant is a single shared instance, so the reporter takes eventData with takeData and
	 * each use of the event starts with none.
	 */
	private int eventCode;
	private String eventMsg;
	private JSONObject eventData;
	private static String LOG_TAG = "BBBNetworkEvent";
	
	BBBNetworkEvent(int eventCode, String eventMessage) {
		this.eventCode = eventCode;
		this.eventMsg = eventMessage;
		this.eventData = new JSONObject();
	}
	
	public int getCode() {
		return this.eventCode;
	}
	
	public String getMessage() {
		return this.eventMsg;
	}
	
	public JSONObject getData() {
		return this.eventData;
	}

	/**
	 * Returns the data added for this use of the event, and leaves the next use none.
	 */
	public JSONObject takeData() {
		JSONObject data = this.eventData;
		this.eventData = new JSONObject();
		return data;
	}
	
	/**
	 * Catch exceptions and add your data if it doesnt crash
	 * @param key
	 * @param value
	 */
	public void addData(String key, Object value) {
		// "name", "msg" and "code" are refused and only logged, since those keys are taken by the
		// report.
		if ((key.equals("name")) || (key.equals("msg")) || (key.equals("code"))) {
			Log.e(LOG_TAG, "addData failed, the string: " + key + " is not allowed as a key for this JSONObject because it is already being used in the report!");
		} else {
			try {
				// Putting an existing key replaces its value. With org.json, a null value removes
				// the key.
				this.eventData.put(key, value);
			} catch (JSONException e) {
				Log.e(LOG_TAG, "error: " + e.getMessage());
			}
		}
	}
	
	/**
	 * add some simple data to this event
	 * @param dataToAdd
	 */
	public void addJSONData(JSONObject dataToAdd) {
		try {
			if (dataToAdd != null) {
				@SuppressWarnings("unchecked")
				Iterator<String> keys = dataToAdd.keys();
				while (keys.hasNext()) {
					String k = keys.next();
					if (dataToAdd.get(k) != null) {
						// Values are added as Strings; a number or boolean as its text.
						String myval = String.valueOf(dataToAdd.get(k));
						this.addData(k, myval);
					}
				}
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "JSON error caught in addData(jsonObj)");
		}
	}
	
	@Override
	public String toString() {
		return "eventCode:" + this.eventCode + ", eventMessage:" + this.eventMsg;
	}
}
