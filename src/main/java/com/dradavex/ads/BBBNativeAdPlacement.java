package com.dradavex.ads;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *	Wrapper class for ArrayList<BBBNativeAd>
 */
public class BBBNativeAdPlacement {
	private static final String LOG_TAG = "BBBNativeAdPlacement";
	
	public String placementName;
	/**
	 * Ads are kept in insertion order. The image getters read only index 0.
	 */
	private ArrayList<BBBNativeAd> nativeAds;
	
	public BBBNativeAdPlacement(String placementName){
		
		this.placementName = placementName;
		nativeAds = new ArrayList<BBBNativeAd>();
		
	}
	/**
	 * add BBBNativeAd to ArrayList<BBBNativeAd>
	 * @param nativeAd BBBNativeAd
	 */
	public void addNativeAd(BBBNativeAd nativeAd){
		
		Log.d(LOG_TAG, "addNativeAd");
		
		// A null ad is logged and dropped, leaving the list unchanged.
		if(nativeAd == null){
			Log.e(LOG_TAG, "ad is null");
			return;
		}
		nativeAds.add(nativeAd);
	}
	
	public ArrayList<BBBNativeAd> getNativeAds(){
		return nativeAds;
	}
	
	/**
	 * gets the json representation of the BBBNativeAdPlacement object
	 * @return String json representation
	 */
	public String getJsonRepresentation(){
		JSONArray adsArr= new JSONArray();
		JSONObject ads = new JSONObject();
		String str = "";
		
	    try {
			if(BBBLogger.getLevel() >= 3){
				Log.d(LOG_TAG, "nativeAds.size = " + nativeAds.size());
			}
			for(int i = 0; i < nativeAds.size(); i++){
				JSONObject jsonObj = new JSONObject(nativeAds.get(i).toDictionary());
	    		adsArr.put(jsonObj);
			}
			
			// The result has the shape {"ad_list":[...],"placement_name":"..."}. On a
			// JSONException an empty string is returned.
			ads.put("ad_list", adsArr);
			ads.put("placement_name", placementName);
			
			str = ads.toString();
		} catch (JSONException e) {
			Log.e(LOG_TAG, "error converting ad placement to json");
			e.printStackTrace();
		}
		
		return str;
	}
	
	/**
	 * gets the main image data for the first ad 
	 * @return byte[] image data
	 */
	public byte[] getMainImgData(){
		byte[] mainImgData = null;
		// An empty placement returns null instead of throwing.
		if(nativeAds.size() > 0){
			mainImgData = nativeAds.get(0).getMainImgData();
		}
		return mainImgData;
	}
	/**
	 * gets the icon image data for the first ad 
	 * @return byte[] image data
	 */
	public byte[] getIconImgData(){
		byte[] iconImgData = null;
		if(nativeAds.size() > 0){
			iconImgData = nativeAds.get(0).getIconImgData();
		}
		return iconImgData;
	}
	/**
	 * gets the BBBNativeAd by id
	 * @param nativeAdId	int
	 * @return 				BBBNativeAd
	 */
	public BBBNativeAd getAdById(int nativeAdId) {
		
		BBBNativeAd nativeAd = null;
		
		// Returns the first ad with a matching unique id, or null if none matches.
		for(BBBNativeAd na : nativeAds){
			if(na.getUniqueId() == nativeAdId){
				nativeAd = na;
				break;
			}
		}
		
		return nativeAd;
	}
}
