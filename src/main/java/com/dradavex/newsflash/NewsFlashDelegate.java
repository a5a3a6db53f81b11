package com.dradavex.newsflash;

import org.json.JSONObject;

/**
 * Told by NewsFlash and YouTubeWrapper how requests, downloads and shows went. The eventName of
 * the show callbacks names a BBBNetworkEvent constant.
 */
public interface NewsFlashDelegate {
	void onShowFailed(String eventName, JSONObject data);
	void onShowSucceeded(String eventName, JSONObject data);
	void onDismissed(String eventName, JSONObject data);
	void onAdClicked(String eventName, JSONObject data);
	void onJsonDataDownloaded(String placement);
	void onJsonDataFailed(String placement, String errorMsg);
	void onImageDataDownloaded(String placement, int index);
	void onImageDataFailed(String placement, int index, String errorMsg);
	void onImageDataDownloadComplete(String placement);
	void onHandleIntent(String action);
}
