package com.dradavex.ads;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

/**
 * Manages various functions for Native Ads such as:
 * Downloads the native ad image(s),
 * Reports native ad impressions and clicks,
 * Gets ad data 
 * 
 */
public class BBBNativeAdManager {
	private static final String LOG_TAG = "BBBNativeAdManager";
	
	// singleton instance of this class
	private static BBBNativeAdManager instance = null;
	
	// next id handed out to a created native ad
	private static int availableUniqueId = 0;
	
	// DownloadManager instance
	private DownloadManager dm;
	
	// maps placement name to its BBBNativeAdPlacement
	private HashMap<String, BBBNativeAdPlacement> nativeAdDictionary = new HashMap<String, BBBNativeAdPlacement>();
	
	// maps download id to the native ad it belongs to
	private HashMap<Long, BBBNativeAd> downloadMap = new HashMap<Long, BBBNativeAd>();
	
	// private constructor
	private BBBNativeAdManager() {
		// The DownloadManager is looked up only here, when the singleton is first built. If BBBAds
		// has no context at that moment, dm stays null for the life of the instance, and every
		// later enqueue fails with NETWORK_NOT_READY.
		if (BBBAds.getInstance() != null && BBBAds.getContext() != null) {
			dm = (DownloadManager) BBBAds.getContext().getSystemService(Context.DOWNLOAD_SERVICE);
		}
		else {
			dm = null;
		}
	}
	
	// singleton instance
	public static BBBNativeAdManager getInstance(){
		
		if (instance == null) {
			instance = new BBBNativeAdManager();
		}
		return instance;
	}
	/* 
	 * handles when the native ad image has finished downloading 
	 * (or failed to do so)
	 */
	public void onDownloadComplete(Context context, Intent intent) {
		if (BBBLogger.getLevel() >= 4) {
			Log.d(LOG_TAG, "onDownloadComplete");
		}
		
		// If the extra is absent, the id defaults to 0. With no downloadMap entry for that id, the
		// success and failure handlers only log.
		long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
		
		if (dm != null) {
			DownloadManager.Query query = new DownloadManager.Query();
			query.setFilterById(downloadId);
			Cursor c = dm.query(query);
			if (c != null) {
				if (c.moveToFirst()) {
					int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
					// Any status other than STATUS_SUCCESSFUL, including pending or running, is
					// reported to the mediator as an image load failure.
					switch (c.getInt(columnIndex)) {
					case DownloadManager.STATUS_SUCCESSFUL:
						//get the image as byte[]
						byte[] data = null;

						String errorString = "";
						boolean succeed;
						AssetFileDescriptor descriptor = null;
						
						try {
							// The local URI names the file DownloadManager wrote. It is opened
							// through the content resolver rather than as a file path.
							String uriString = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
							Uri uri = Uri.parse(uriString);
							descriptor = context.getContentResolver().openAssetFileDescriptor(uri, "r");
							// The stream starts at the descriptor's start offset; the whole image is
							// read, or the read fails.
							FileInputStream stream = descriptor.createInputStream();
							int imgSize = (int) descriptor.getLength();
							data = new byte[imgSize];
							new DataInputStream(stream).readFully(data);
							int fullImgBytesRead = imgSize;
							stream.close();
							
							if(BBBLogger.getLevel() >= 3){
								Log.d(LOG_TAG, "Read " + fullImgBytesRead + " bytes from input stream");
							}
							succeed = true;
						} catch (Exception e) {
							errorString = e.getMessage();
							Log.e(LOG_TAG, "On download complete error: " + errorString);
							succeed = false;
						} finally {
							// Closing the descriptor also closes a stream left open by a failed read.
							try {
								if (descriptor != null) descriptor.close();
							} catch (Exception e) {
							}
						}
						
						// The path argument is passed empty, and loadImageSucceed does not read
						// it.
						if(succeed){
							loadImageSucceed(downloadId, "", data);
						}
						else{
							loadImageFailed(downloadId, errorString);
						}
						break;
					default:
						loadImageFailed(downloadId, "download manager status " + c.getInt(columnIndex));
					}
				}
				else{
					loadImageFailed(downloadId, "cursor is null");
				}
				//close the cursor
				c.close();
			}
			else{
				loadImageFailed(downloadId, "cursor is null");
			}
		}
		else{
			loadImageFailed(downloadId, "download manager is null");
		}
		
		//remove download from downloadMap
		downloadMap.remove(downloadId);
		
	}
	public static void createNativeAd(BBBNetwork network, String adPlacementName, String adTitle, 
			String adBody, String mainImgFilename, String iconImgFilename, String adCallToAction, HashMap<String, Object> advertiserData){
		
		if (BBBLogger.getLevel() >= 3) {
			Log.d(LOG_TAG, "createNativeAd");
		}
			
		// The counter is static, so each created ad gets an id that is unique across all
		// placements for the process. Report calls look ads up by this id.
		BBBNativeAd nativeAd = new BBBNativeAd(network, availableUniqueId);
		availableUniqueId++;
		
		nativeAd.setTitleText(adTitle);
		nativeAd.setMainText(adBody);
		nativeAd.setActionText(adCallToAction);
		nativeAd.setPlacementName(adPlacementName);
		nativeAd.setMainImgUrl(mainImgFilename);
		nativeAd.setIconImgUrl(iconImgFilename);
		nativeAd.setAdvertiserData(advertiserData);
		
		
		// Both image URLs must be local for the ad to be published at once. If either is remote,
		// both are downloaded and publishing waits for both to finish.
		if(isLocalUrl(mainImgFilename) && isLocalUrl(iconImgFilename)){
			nativeAd.setMainFilePath(mainImgFilename);
			nativeAd.setIconFilePath(iconImgFilename);
			BBBMediator.loadSucceeded(network);
			
			// A fresh placement holding only this ad replaces any earlier placement with the same
			// name.
			BBBNativeAdPlacement placementData = new BBBNativeAdPlacement(nativeAd.getPlacementName());
			placementData.addNativeAd(nativeAd);
			
			// put the ADPlacement in the dictionary
			getInstance().nativeAdDictionary.put(nativeAd.getPlacementName(), placementData);
		}
		else{
			getInstance().enqueue(nativeAd);
		}
	}
	/**
	 * enqueues the image downloads to the DownloadManager
	 * @param nativeAd
	 */
	private void enqueue(BBBNativeAd nativeAd){
		
		// Without a DownloadManager the load fails at once and nothing is added to downloadMap, so
		// no completion is awaited.
		if(dm == null){
			Log.e(LOG_TAG, "failed to intialize downloadmanager");
			BBBMediator.loadFailed(nativeAd.getNetwork(), BBBNetworkEvent.NETWORK_NOT_READY);
		}
		else{
			String mainImgUrl = nativeAd.getMainImgUrl();
			String iconImgUrl = nativeAd.getIconImgUrl();
			
			//check if the app can write to memory or not
			if(!isExternalStorageAvailable()){
				// External storage must be in MEDIA_MOUNTED state; otherwise nothing is enqueued.
				Log.e(LOG_TAG, "unable to read/write to phone");
				BBBMediator.loadFailed(nativeAd.getNetwork(), BBBNetworkEvent.NATIVEAD_NO_STORAGE);
			}
			else{
				//create download requests for main image and icon image
				Uri mainUri = Uri.parse(mainImgUrl);
				DownloadManager.Request mainImgRequest = new DownloadManager.Request(mainUri);
				Uri iconUri = Uri.parse(iconImgUrl);
				DownloadManager.Request iconImgRequest = new DownloadManager.Request(iconUri);
				
				// hide the downloads from the notification bar and the downloads ui
				mainImgRequest.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
				iconImgRequest.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
				
				mainImgRequest.setVisibleInDownloadsUi(false);
				iconImgRequest.setVisibleInDownloadsUi(false);
				
				//add request to the downloadManager queue
				long mainImgId = dm.enqueue(mainImgRequest);
				
				long iconImgId = dm.enqueue(iconImgRequest);
				
				// The ids are stored on the ad so loadImageSucceed can tell whether a finished
				// download was the main image or the icon.
				nativeAd.setMainImgId(mainImgId);
				nativeAd.setIconImgId(iconImgId);
				// put the native ad, and its id into a map so we can get the nativeAd on completion
				getInstance().downloadMap.put(mainImgId, nativeAd);
				// Both ids point to the same ad. Each entry is removed in onDownloadComplete once
				// that download reports, whether it succeeded or failed.
				getInstance().downloadMap.put(iconImgId, nativeAd);
			}
		}
	}
	/**
	 * checks if a url is local
	 * @param imgUrl String
	 * @return boolean
	 */
	private static boolean isLocalUrl(String imgUrl){
		// Local means the scheme contains "file" as a substring, or there is no scheme (a plain path).
		Uri uri = Uri.parse(imgUrl);
		String scheme = uri.getScheme();
		return scheme == null || scheme.contains("file");
	}
	/**
	 * check to see if external storage is available for writing
	 * @return boolean
	 */
	public static boolean isExternalStorageAvailable(){
	    String state = Environment.getExternalStorageState();

	    // Only MEDIA_MOUNTED counts; a read-only mount returns false.
	    if (Environment.MEDIA_MOUNTED.equals(state)) {
	        return true;
	    }
	    return false;
	}
	/**
	 * gets the native ad corresponding to the placement provided
	 * @param placementName
	 * @return the placement, or null if none exists
	 */
	public BBBNativeAdPlacement getNativeAdPlacement(String placementName){
		BBBNativeAdPlacement adPlacement;
		
		// An unknown name logs an error and returns null. The report methods stop on that null.
		if (!nativeAdDictionary.containsKey(placementName)) {
			Log.e(LOG_TAG, "NativeAdPlacement: " + placementName + " does not exist.");
			adPlacement = null;
		}
		else{
			adPlacement = nativeAdDictionary.get(placementName);
		}
		return adPlacement;
	}
	/**
	 * reports a native ad click
	 * @param nativeAdId
	 * @param placementName
	 */
	public void reportNativeAdClick(int nativeAdId,	String placementName) {
		
		// An unknown placement or ad id only logs, and nothing is sent to the network.
		BBBNativeAdPlacement placement = getNativeAdPlacement(placementName);
		
		if(placement == null){
			Log.e(LOG_TAG, "No native ad found for placement: " + placementName);
			return;
		}
		
		BBBNativeAd nativeAd = placement.getAdById(nativeAdId);
		
		if(nativeAd == null){
			Log.e(LOG_TAG, "No native ad found for id: " + nativeAdId);
			return;
		}
		
		BBBNetwork network = nativeAd.getNetwork();
		// Dispatches to the network's override; the base BBBNetwork does nothing.
		network.onNativeAdClick(nativeAd);
		
	}
	/**
	 * reports a native ad impression
	 * @param nativeAdId
	 * @param placementName
	 */
	public void reportNativeAdImpression(int nativeAdId, String placementName) {
		
		BBBNativeAdPlacement placement = getNativeAdPlacement(placementName);
		
		if(placement == null){
			Log.e(LOG_TAG, "No native ad found for placement: " + placementName);
			return;
		}
		
		BBBNativeAd nativeAd = placement.getAdById(nativeAdId);
		
		if(nativeAd == null){
			Log.e(LOG_TAG, "No native ad found for id: " + nativeAdId);
			return;
		}
		
		BBBNetwork network = nativeAd.getNetwork();
		network.onNativeAdImpression(nativeAd);
	}
	/**
	 * Downloaded Image Succeeded, so if its the icon img, set the icon data, 
	 * or if its the main img, we'll set the main image data. Once we have both, 
	 * we'll tell the mediator that we have a loadSucceeded event
	 * @param downloadId 
	 * @param	path		String
	 * @param	imgData		byte[]
	 */
	public void loadImageSucceed(long downloadId, String path, byte[] imgData) {
		// This runs before onDownloadComplete removes the id from downloadMap, so the lookup still
		// finds the ad.
		BBBNativeAd nativeAd = downloadMap.get(downloadId);
		 
		if(nativeAd == null){
			Log.d(LOG_TAG, "nativeAd is null for id:" + downloadId);
			return;
		}
		
		// Each finished download fills one image slot. The two downloads may finish in either
		// order.
		if(nativeAd.getMainImgId() == downloadId){
			nativeAd.setMainImgData(imgData);
		}
		
		if(nativeAd.getIconImgId() == downloadId){
			nativeAd.setIconImgData(imgData);
		}
		
		// The first image to arrive returns here. The ad is published only when both slots are
		// filled.
		if(nativeAd.getMainImgData() == null || nativeAd.getIconImgData() == null){
			return;
		}
		
		BBBNativeAdPlacement placementData = new BBBNativeAdPlacement(nativeAd.getPlacementName());
		placementData.addNativeAd(nativeAd);
			
		if (BBBLogger.getLevel() >= 3) {
			Log.d(LOG_TAG, "download complete: " + nativeAd.getPlacementName());
		}
		
		// put the ADPlacement in the dictionary
		nativeAdDictionary.put(nativeAd.getPlacementName(), placementData);
		BBBMediator.loadSucceeded(nativeAd.getNetwork());
	}
	
	/**
	 * image failed to load, so we report it to the mediator
	 * @param errorReason
	 */
	public void loadImageFailed(long downloadId, String errorReason) {
		if (BBBLogger.getLevel() >= 3) {
			Log.d(LOG_TAG, "loadImageFailed");
		}
		// Each of an ad's two downloads reports its own failure, so one ad can produce two
		// loadFailed calls. If either image fails, loadSucceeded is never sent for the ad.
		BBBNativeAd nativeAd = downloadMap.get(downloadId);
		 
		if(nativeAd == null){
			Log.e(LOG_TAG, "nativeAd is null for id: " + downloadId);
		}
		else{
			// The event is an enum constant, so this "reason" is stored on the shared constant and
			// replaces the one from the previous failure.
			BBBNetworkEvent event = BBBNetworkEvent.NATIVEAD_IMAGE_LOAD_FAILED;
			event.addData("reason", errorReason);
			BBBMediator.loadFailed(nativeAd.getNetwork(), event);
		}
	}
	/**
	 * Publishes an ad directly, with no download step, in the same way loadImageSucceed does once
	 * both images are in.
	 */
	public void loadSucceeded(BBBNativeAd nativeAd) {

		BBBNativeAdPlacement placementData = new BBBNativeAdPlacement(nativeAd.getPlacementName());
		placementData.addNativeAd(nativeAd);
		
		if (BBBLogger.getLevel() >= 3) {
			Log.d(LOG_TAG, "load succeeded: " + nativeAd.getPlacementName());
		}
		
		nativeAdDictionary.put(nativeAd.getPlacementName(), placementData);
		BBBMediator.loadSucceeded(nativeAd.getNetwork());
		
	}
	/**
	 * Generic Request object that can be sent in the background
	 * using an AsyncTask.
	 *
	 */
	public static class SendRequest extends AsyncTask<String, Void, Void>{
		
		// listener for response callback if needed
		private BBBRequestListener listener;
		
		public SendRequest(BBBRequestListener listener) {
			this.listener = listener;
		}
		
		public SendRequest() {
			listener = null;
		}
		
		 @Override
		 public Void doInBackground(String... urls) {
			
			 // URLs are fetched one after another. A failure on one is printed and the loop moves
			 // on to the next.
			 for (String urlString : urls){
				 HttpURLConnection urlConnection = null;
				 try {
					 URL url = new URL(urlString);
					 urlConnection = (HttpURLConnection) url.openConnection();
					 new BufferedInputStream(urlConnection.getInputStream());
					 InputStream is = urlConnection.getInputStream();
					 BufferedReader reader = new BufferedReader(new InputStreamReader(is));
					 String line = "";
					 String jsonString = "";
					 while ((line = reader.readLine()) != null) {
						 jsonString = jsonString.concat(line + "\n");
					 }
					 is.close();
					 reader.close();
					 // This runs on the AsyncTask background thread, once per URL, with every line
					 // of the body followed by "\n".
					 if (listener != null)
						 listener.onResponse(jsonString);
				 }
				 catch (Exception e) {
					 e.printStackTrace();
				 } finally {
					 if (urlConnection != null)
						 urlConnection.disconnect();
				 }
			 }
		     return null;
		 }
	}
	public static class SendPostRequest extends AsyncTask<HashMap<String, Object>, Void, Void>{
		
		// listener for response callback if needed
		private BBBRequestListener listener;
		private String urlString;
		
		public SendPostRequest(String urlString, BBBRequestListener listener) {
			this.urlString = urlString;
			this.listener = listener;
		}
		
		public SendPostRequest(String urlString) {
			this.urlString = urlString;
		}
		
		 @SuppressWarnings("unchecked")
		 @Override
		 public Void doInBackground(HashMap<String, Object>... paramMaps) {
			 HttpURLConnection urlConnection = null;
			 try {
				 URL url = new URL(urlString);
				 urlConnection = (HttpURLConnection) url.openConnection();
				 urlConnection.setDoOutput(true); 
				 urlConnection.setRequestMethod("POST");
				 StringBuilder sb = new StringBuilder();

				 // Only the first map is sent; further maps are ignored. The body is key=value
				 // pairs joined by "&", without URL-encoding, e.g. {a=1, b=x} becomes "a=1&b=x" in
				 // HashMap iteration order.
				 for(Object key : paramMaps[0].keySet()){
					 sb.append(key).append("=").append(String.valueOf(paramMaps[0].get(key))).append("&");
				 }
				 // Drops the trailing "&". With an empty map, the index is -1 and this throws,
				 // which the catch below logs.
				 sb.deleteCharAt(sb.length() - 1);

				 String parameters = sb.toString();
				 urlConnection.setRequestProperty("Content-Length", Integer.toString(parameters.getBytes().length));
				
				 DataOutputStream wr = new DataOutputStream (urlConnection.getOutputStream ());
				 wr.writeBytes (parameters);
				 wr.flush ();
				 wr.close ();
				 InputStream is = urlConnection.getInputStream();
				 BufferedReader reader = new BufferedReader(new InputStreamReader(is));
				 String line = "";
				 String jsonString = "";
				 while ((line = reader.readLine()) != null) {
					 jsonString = jsonString.concat(line + "\n");
				 }
				 is.close();
				 reader.close();
				 if (listener != null)
					 listener.onResponse(jsonString);
			 }
			 catch (Exception e) {
				 Log.e(LOG_TAG, "could not send post request for url: " + urlString);
				 e.printStackTrace();
			 }
		     
		     return null;
			}
	}
}
