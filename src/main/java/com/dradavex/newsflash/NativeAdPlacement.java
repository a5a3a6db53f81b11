/*
 * Keeps the ordered list of native ads for one placement name, with lookups by index or id and a
 * JSON form listing every ad. NativeAdManager adds ads here once their images are ready.
 */
package com.dradavex.newsflash;

import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NativeAdPlacement {

    private static final String LOG_TAG = "NativeAdPlacement";
    private ArrayList<NativeAd> nativeAds;
    /**
     * Cleared by every successful add; only setLoaded sets it true.
     */
    private boolean isLoaded;
    public String placementName;

    public NativeAdPlacement(String placementName) {
        this.placementName = placementName;
        this.nativeAds = new ArrayList<NativeAd>();
        this.isLoaded = false;
    }

    /**
     * Rejects null and any ad the list already contains by equals; returns true only when the list
     * grew.
     */
    public boolean addNativeAd(NativeAd ad) {
        if (ad == null) {
            Log.e(LOG_TAG, "ad is null");
            return false;
        }

        if (nativeAds.contains(ad)) {
            Log.e(LOG_TAG, "ad is already in placement");
            return false;
        }

        isLoaded = false;
        nativeAds.add(ad);
        return true;

    }

    /**
     * Returns the live list, so changes made by callers affect this placement.
     */
    public ArrayList<NativeAd> getNativeAds() {

        return nativeAds;

    }

    /**
     * Out-of-range indexes, negative or past the end, return null instead of throwing.
     */
    public NativeAd getNativeAd (int index) {

        // check if index is in bounds
        if (index >= 0 && nativeAds.size() > index) {
            return nativeAds.get(index);
        }

        // index not in bounds
        return null;

    }

    /**
     * Builds an object with ad_list, one entry per ad from toDictionary, and placement_name; a
     * JSONException yields an empty string.
     */
    public String getJsonRepresentation() {

        JSONArray arr = new JSONArray();
        JSONObject placementJson = new JSONObject();
        String json = "";

        try {

            for (int i = 0; i < nativeAds.size(); i++) {
                JSONObject ad = new JSONObject(nativeAds.get(i).toDictionary());
                arr.put(ad);
            }

            placementJson.put("ad_list", arr);
            placementJson.put("placement_name", this.placementName);

            json = placementJson.toString();

        } catch (JSONException e) {

            Log.e(LOG_TAG, "error converting ad placement to json");
            e.printStackTrace();

        }

        return json;

    }

    /**
     * Null either for a bad index or for an ad without main image data.
     */
    public byte[] getMainImgData(int index) {
        byte[] mainData = null;

        if (index >=0 && nativeAds.size() > index) {
            mainData = nativeAds.get(index).getMainImgData();
        }

        return mainData;
    }

    public byte[] getIconImgData(int index) {
        byte[] iconData = null;

        if (index >=0 && nativeAds.size() > index) {
            iconData = nativeAds.get(index).getIconImgData();
        }

        return iconData;
    }

    /**
     * Linear scan returning the first ad whose unique id matches, or null when none does.
     */
    public NativeAd getAdById(int id) {
        for (NativeAd ad : nativeAds) {
            if (ad.getUniqueId() == id) {
                return ad;
            }
        }
        return null;
    }

    public void setLoaded(boolean isLoaded) { this.isLoaded = isLoaded; }

    public boolean isLoaded() { return this.isLoaded; }

}
