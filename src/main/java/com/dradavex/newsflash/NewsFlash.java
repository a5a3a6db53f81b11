/*
 * Fetches native ad data for a named placement from a server, turns each JSON item into a cached
 * ad one at a time, shows a chosen ad as a full-screen card, and posts impression and click
 * reports. A request runs from requestJsonData through AsyncAdURLGetter's POST into placementData,
 * then queueNativeAd, which hands one item to NativeAdManager.createNativeAd. imageDataDownloaded
 * or imageDataFailed then advances the chain by one index until imageDataDownloadComplete releases
 * it. All state is static and shared; the busy flag lets only one request run at a time. init must
 * run before anything else and before setDelegate, because it clears the delegate.
 */
package com.dradavex.newsflash;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every field and method here is static, so a single set of request state serves the whole
 * process.
 */
public class NewsFlash {
	private static final String LOG_TAG = "NewsFlash";
	/**
	 * Set by init and null until then; used to post work to the UI thread, inflate the ad card,
	 * lock orientation and start link intents.
	 */
	private static Activity activity = null;
	private static Context context = null;

	/**
	 * Maps a placement name to the raw JSON array text returned by the server; queueNativeAd
	 * parses this text again for every item it queues.
	 */
	private static HashMap<String,String> 	placementData = null;

	/**
	 * The endpoint that AsyncAdURLGetter POSTs placement, game and device parameters to;
	 * setBaseURL replaces it.
	 */
	private static String baseURL = "https://newsflash-api.example/prod/native/ad";
	/**
	 * Prefix joined to the relative image_url and icon_url paths of each item; empty paths get no
	 * prefix and stay empty.
	 */
	private static String assetURL = "https://newsflash-assets.example/ad-mediation/";

	/**
	 * Report target; its query part is also used only to let splitQuery decode the report_params
	 * string.
	 */
	private static String reportingURL = "https://newsflash-api.example/prod/native/report";
	private static boolean busy = false;		//	we're either requesting json data or downloading image data
	private static String placement = ""; 		//	the current placement requested for downloads/caching
	public static NewsFlashDelegate delegate = null;		//	the delegate that will be notified when a placement request has finished
	private static int itemsDownloaded = 0;		//	stores how many items have successfully been cached after request
	private static int itemsToDownload = 0;		//	stores how many items to attempt caching after request
	/**
	 * The JSON index of the item now in flight is always startDownloadIndex + itemsDownloaded.
	 */
	private static int startDownloadIndex = 0;	//	stores the index to start caching after request
	/**
	 * Stays null until setCloseGraphic gets a non-null drawable; when set, showNativeCardForAd
	 * requires a close button to put it on.
	 */
	private static Drawable closeGraphic = null;

	public static NativeAd currentAd = null;		//	The native ad that is currently being shown

	/**
	 * Must be the first call, since later calls dereference activity. It resets the request state
	 * but keeps baseURL, assetURL and closeGraphic.
	 */
	public static void init(Activity mainActivity) {
		activity = mainActivity;
		context = activity.getApplicationContext();

		//	Set the context of the native ad manager
		NativeAdManager.getInstance().setContext(context);

		//	Initialize vars
		placementData = null;
		// A request still running when init is called again is not stopped; its callbacks still
		// update the shared fields.
		busy = false;
		placement = "";
		// Clearing the delegate here means setDelegate must be called after init, or every
		// callback is silently skipped.
		delegate = null;

		itemsDownloaded = 0;
		itemsToDownload = 0;
		startDownloadIndex = 0;
	}

	/**
	 * Starts loading one placement. gameParams is a query string; clear_cache, clear_all,
	 * load_images, start and range in it change what happens. The callbacks report the outcome.
	 */
	public static void requestJsonData(final String placementName, final String gameParams) {
		// While busy, the call is dropped without any callback, so callers must wait for a
		// completion or failure callback before asking again.
		if ( !busy ) {
			// An empty name is reported through jsonDataFailed at once; a null name throws
			// NullPointerException from compareTo.
			if ( placementName.compareTo("") == 0 ) {
				jsonDataFailed(placementName, "Placement string is empty");
				return;
			}

			busy = true;
			placement = placementName;
			// Resetting the count makes the first queued index equal startDownloadIndex.
			itemsDownloaded = 0;

			if ( placementData == null ) {
				placementData = new HashMap<String,String>();
			}
			try {
				// A null gameParams gives an empty map; a pair with no "=" throws, and the catch
				// below only logs it, so the request still goes on.
				Map<String, String> gameQuery = splitQuery(gameParams);

				boolean clearCache = false;
				if ( gameQuery.containsKey("clear_cache") ) {
					clearCache = gameQuery.get("clear_cache").contentEquals("true");
				}
				// Both clears run before the lookup below, so they can change whether cached data
				// is found for this placement.
				if ( clearCache ) {
					NativeAdManager.getInstance().clearNativeAdCache(placementName);
				}

				boolean clearAll = false;
				if ( gameQuery.containsKey("clear_all") ) {
					clearAll = gameQuery.get("clear_all").contentEquals("true");
				}
				if ( clearAll ) {
					NativeAdManager.getInstance().clearAllNativeAds();
				}
			} catch (Exception e) {
				Log.e(LOG_TAG, e.getMessage());
			}

			// If the manager already holds this placement, no network request is made and
			// completion is reported at once.
			NativeAdPlacement nativePlacement = NativeAdManager.getInstance().getNativeAdPlacement(placementName);
			//	If we have no data for this placement, request new data
			if ( nativePlacement == null ) {
				// The task is started from the UI thread because AsyncTask.execute must be called
				// there.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// doInBackground reads the static placement field rather than this first
						// argument; only the second argument, gameParams, is read from params.
						new AsyncAdURLGetter().execute(placement, gameParams);
					}
				});
			} else {
				// Reaches completion without any JSON or per-item callbacks, and also clears busy.
				imageDataDownloadComplete(placementName);
			}
		}
	}

	public static void setDelegate(NewsFlashDelegate nfDelegate) {
		delegate = nfDelegate;
	}

	public static void setBaseURL(String url) {
		baseURL = url;
	}

	public static void setAssetURL(String url) {
		assetURL = url;
	}

	public static Activity getActivity() {
		return activity;
	}

	/**
	 * Returns null when the placement is unknown; otherwise the lookup by index is left to the
	 * placement.
	 */
	public static NativeAd getNativeAd(final String placementName, final int index) {
		NativeAdPlacement nativePlacement = NativeAdManager.getInstance().getNativeAdPlacement(placementName);
		if ( nativePlacement == null ) {
			return null;
		} else {
			return nativePlacement.getNativeAd(index);
		}
	}

	/**
	 * Returns null both for an unknown placement and for one that holds no ads, before asking it
	 * for the id.
	 */
	public static NativeAd getNativeAdById(final String placementName, final int uniqueId) {
		NativeAdPlacement nativePlacement = NativeAdManager.getInstance().getNativeAdPlacement(placementName);
		if ( nativePlacement == null || nativePlacement.getNativeAds().size() == 0 ) {
			return null;
		} else {
			return nativePlacement.getAdById(uniqueId);
		}
	}

	//	======================================================================================================
	//	Delegate Callers
	//	======================================================================================================
	public static void handleIntent(  final String intent  ) {
		// Clears busy before notifying, so a delegate can start a new request from inside
		// onHandleIntent.
		Log.d(LOG_TAG, "handleIntent " + intent);
		busy = false;
		if (delegate != null) {
			delegate.onHandleIntent(intent);
		}
	}

	/**
	 * The delegate hears of the failure before busy is cleared, so a new requestJsonData made from
	 * inside onJsonDataFailed is dropped.
	 */
	public static void jsonDataFailed(final String placement, final String errorMsg) {

		Log.d(LOG_TAG, "jsonDataFailed for " + placement + " with error: " + errorMsg);

		if (delegate != null) {
			delegate.onJsonDataFailed(placement, errorMsg);
		}

		// Marks a known placement as not loaded; an unknown one is left alone.
		NativeAdPlacement adPlacement = NativeAdManager.getInstance().getNativeAdPlacement(placement);
		if ( adPlacement != null ) {
			adPlacement.setLoaded(false);
		}
		busy = false;
	}

	/**
	 * Ends a request with success: the delegate is told, the placement is marked loaded, then busy
	 * is released. A request made inside the callback is dropped for the same reason as in
	 * jsonDataFailed.
	 */
	public static void imageDataDownloadComplete(final String placement) {
		Log.d(LOG_TAG, "imageDataDownloadComplete for " + placement);

		if (delegate != null) {
			delegate.onImageDataDownloadComplete(placement);
		}

		NativeAdPlacement adPlacement = NativeAdManager.getInstance().getNativeAdPlacement(placement);
		if ( adPlacement != null ) {
			adPlacement.setLoaded(true);
		}
		busy = false;
	}

	/**
	 * Runs on the AsyncTask worker thread, so onJsonDataDownloaded is not called on the UI thread.
	 */
	public static void jsonDataDownloaded(final String placement) {
		Log.d(LOG_TAG, "jsonDataDownloaded for " + placement);
		if (delegate != null) {
			delegate.onJsonDataDownloaded(placement);
		}
		busy = false;
	}

	/**
	 * Counts one item as done and either queues the next index or finishes the request.
	 */
	public static void imageDataDownloaded(final String placement) {
		// Worked example with start 2 and range 3: calls get indexes 2, 3 and 4. After the third
		// call itemsDownloaded is 3, which is at least itemsToDownload, so completion fires
		// instead of queueing index 5.
		int index = startDownloadIndex + itemsDownloaded;

		itemsDownloaded++;

		if (delegate != null) {
			delegate.onImageDataDownloaded(placement, index);
		}
		Log.d(LOG_TAG, "imageDataDownloaded for " + placement + ":  (" + itemsDownloaded + " of " + itemsToDownload + ")");
		//	If we have finished caching all the items necessary, notify the delegate
		if ( itemsDownloaded >= itemsToDownload ) {
			imageDataDownloadComplete(placement);
		} else {
			//	Queue up the next download... This is used to not completely log the network with simultaneous requests.
			queueNativeAd(index + 1);
		}
	}

	/**
	 * Counted exactly like a success, so one failed item moves the chain forward instead of
	 * stopping it; the delegate gets the index that failed.
	 */
	public static void imageDataFailed(final String placement, final String errorMessage) {
		int index = startDownloadIndex + itemsDownloaded;

		itemsDownloaded++;

		if (delegate != null) {
			delegate.onImageDataFailed(placement, index, errorMessage);
		}

		Log.d(LOG_TAG, "imageDataFailed for " + placement + ":  (" + itemsDownloaded + " of " + itemsToDownload + ")");

		//	If we have finished caching all the items necessary, notify the delegate
		if ( itemsDownloaded >= itemsToDownload ) {
			imageDataDownloadComplete(placement);
		} else {
			//	Queue up the next download... This is used to not completely log the network with simultaneous requests.
			queueNativeAd(index + 1);
		}
	}
	//	======================================================================================================
	//	Private Functions
	//	======================================================================================================
	//	Called to download the next native ad item specified by a json index
	private static void queueNativeAd(int index) {
		// Reads the stored JSON for the current placement, builds the ad for one index, and hands
		// it to NativeAdManager. The chain only advances through imageDataDownloaded or
		// imageDataFailed.
		Log.d(LOG_TAG, "queueNativeAd for "  + placement + " and index: " + index);

		try {
			// Marks the chain busy again, since jsonDataDownloaded released it before this first
			// item was queued.
			busy = true;
			// A placement with no stored text makes the parse throw, which the catch reports as an
			// item failure.
			JSONArray jsonArray = new JSONArray( placementData.get( placement ) );

			//	If we have finished caching all the items necessary, notify the delegate
			if ( index >= jsonArray.length() ) {
				// An index past the end of the array ends the request, even if fewer than
				// itemsToDownload items were counted.
				imageDataDownloadComplete(placement);
			} else {
				JSONObject json = jsonArray.getJSONObject(index);

				// Checksums default to "0" and the strings default to empty when advertiser_data
				// or its keys are missing.
				String mainImageChecksum = "0";
				String iconChecksum = "0";
				String callToAction = "";
				String videoUrl = "";
				String extraData = "";
				HashMap<String,Object> advertiserData = new HashMap<String,Object>();

				if ( json.has("advertiser_data") ) {
					JSONObject advertiserDataJson = json.getJSONObject("advertiser_data");

					//	Save the entire advertiser data into a map to store into the ad object
					advertiserData = jsonToMap(advertiserDataJson);

					// Optional string fields are copied only when their key exists; getString
					// would throw on a missing key.
					if ( advertiserDataJson.has("extra_data") ) {
						extraData = advertiserDataJson.getString("extra_data");
					}

					if ( advertiserDataJson.has("video") ) {
						JSONObject videoJson = advertiserDataJson.getJSONObject("video");

						if ( videoJson.has("url") ) {
							videoUrl = videoJson.getString("url");
						}
					}

					if ( advertiserDataJson.has("call_to_action") ) {
						callToAction = advertiserDataJson.getString("call_to_action");
					}

					if ( advertiserDataJson.has("image_checksum") ) {
						mainImageChecksum = advertiserDataJson.getString("image_checksum");
						if ( mainImageChecksum == null ) mainImageChecksum = "0";
					}

					if ( advertiserDataJson.has("icon_checksum") ) {
						iconChecksum = advertiserDataJson.getString("icon_checksum");
						if ( iconChecksum == null ) iconChecksum = "0";
					}
				}

				String mainImgUrl = "";
				// A present but empty path counts as no image, so the URL stays empty instead of
				// becoming the bare asset prefix.
				if ( json.has("image_url") && !json.getString("image_url").contentEquals("") ) {
					mainImgUrl = assetURL + json.getString("image_url");
				}

				String iconImgUrl = "";
				if ( json.has("icon_url") && !json.getString("icon_url").contentEquals("") ) {
					iconImgUrl = assetURL + json.getString("icon_url");
				}

				//	Create the native ad from the information provided the JSON data.
				NativeAdManager.getInstance().createNativeAd(placement,
															 json.getString("title"),
															 json.getString("body"),
															 mainImgUrl,
															 iconImgUrl,
															 callToAction,
															 advertiserData,
															 videoUrl,
															 extraData,
															 mainImageChecksum,
				iconChecksum);
			}
		} catch (Exception e) {
			// A missing title or body makes getString throw JSONException. Like any other error
			// here, it is counted through imageDataFailed, so the next index is still tried.
			Log.e(LOG_TAG, "queueNativeAd: " + e.getMessage());
			imageDataFailed(placement, e.getMessage());
		}
	}

	//	======================================================================================================
	//	Public Functions
	//	======================================================================================================
	public static boolean isPlacementLoaded(String placementName) {
		// False for an unknown placement; otherwise the flag set by imageDataDownloadComplete or
		// jsonDataFailed.
		boolean loaded = false;
		NativeAdPlacement placement = NativeAdManager.getInstance().getNativeAdPlacement(placementName);
		if ( placement != null )
			loaded = placement.isLoaded();

		return loaded;
	}

	/**
	 * Returns an empty string, not null, for an unknown placement.
	 */
	public static String getNativePlacementJson(String placementName) {
		NativeAdPlacement placementData = NativeAdManager.getInstance().getNativeAdPlacement(placementName);
		String json = "";
		if ( placementData != null )
			json = placementData.getJsonRepresentation();

		return json;
	}

	/**
	 * Returns null for an unknown placement; otherwise the placement's bytes for that index.
	 */
	@Deprecated
	public static byte[] getNativeMainImgData( String placementName, int index) {
		NativeAdPlacement placementData = NativeAdManager.getInstance().getNativeAdPlacement(placementName);
		byte[] data = null;
		if ( placementData != null )
			data = placementData.getMainImgData(index);
		return data;
	}

	@Deprecated
	public static byte[] getNativeIconImgData( String placementName, int index) {
		NativeAdPlacement placementData = NativeAdManager.getInstance().getNativeAdPlacement(placementName);
		byte[] data = null;
		if ( placementData != null )
			data = placementData.getIconImgData(index);
		return data;
	}

	/**
	 * Maps the current orientation to a layout name prefix. UNSPECIFIED gives "", so the resource
	 * names built from it then start directly with the suffix, such as "_native".
	 */
	public static String getLayout(NativeAd ad) {
		int curr = getScreenOrientation(activity);
		if (curr == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT || curr == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT) {
			return "fullscreenview_portrait";
		} else if ( curr == ActivityInfo.SCREEN_ORIENTATION_USER || curr == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE || curr == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE || curr == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
			return "fullscreenview_landscape";
		}
		return "";

	}

	/**
	 * Combines the configuration's portrait or landscape value with the display rotation. For
	 * example, landscape at ROTATION_270 gives REVERSE_LANDSCAPE, and portrait at ROTATION_90 or
	 * ROTATION_180 gives REVERSE_PORTRAIT.
	 */
	public static int getScreenOrientation(Activity activity) {

		Display display = activity.getWindowManager().getDefaultDisplay();
		int rotation = display.getRotation();

		int orientation = activity.getResources().getConfiguration().orientation;
		// Only the five values set in this switch can be returned: the four fixed orientations and
		// UNSPECIFIED.
		int result = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
		switch (orientation) {
			case Configuration.ORIENTATION_PORTRAIT:
				if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_270) {
					result = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				} else {
					result = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
				}
				break;
			case Configuration.ORIENTATION_LANDSCAPE:
				if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90) {
					result = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				} else {
					result = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
				}
				break;
			default:
				result = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
		}

		return result;
	}

	/**
	 * A null drawable is ignored, so once a graphic is set it cannot be cleared this way.
	 */
	public static void setCloseGraphic( final Drawable d) {
		if ( d != null ) {
			closeGraphic = d;
		}
	}

	/**
	 * With a null ad, onShowFailed is sent; otherwise the ad is recorded and playback starts on
	 * the UI thread.
	 */
	public static void showVideoForAd(NativeAd nativeAd) {
		if(nativeAd == null) {
			JSONObject obj = new JSONObject();
			try {
				obj.put("reason", "showVideoAd Call NativeAd was null");
			} catch (Exception e) {
				Log.e(LOG_TAG, "Error adding showFailed reason in showNativeCardForAd. No native Ads Found");
			}
			delegate.onShowFailed("NETWORK_SHOW_FAILED", obj);
		} else {
			// Set before the Runnable is posted, so currentAd already holds this ad when playback
			// starts.
			currentAd = nativeAd;
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					com.dradavex.newsflash.YouTubeWrapper yt = new com.dradavex.newsflash.YouTubeWrapper();
					yt.playVideo();
				}
			});

		}
	}

	/**
	 * Checks run in order: delegate, ad, then activity. Each failure is reported and ends the
	 * call. The card itself is built later on the UI thread.
	 */
	public static void showNativeCardForAd( final NativeAd nativeAd ) {

		if (NewsFlash.delegate == null){
			//	Without a delegate there is nobody to notify of the failure
			Log.e(LOG_TAG, "showNativeAd Call Newsflash delegate was not set");
		}
		else if ( nativeAd == null ) {
			JSONObject obj = new JSONObject();
			try {
				obj.put("reason", "showNativeAd Call No Native Ads Found");
			} catch (Exception e) {
				Log.e(LOG_TAG, "Error adding showFailed reason in showNativeCardForAd. No native Ads Found");
			}
			delegate.onShowFailed("NETWORK_SHOW_FAILED", obj);
		}
		//we need an activity and context to show the alert card
		else if (activity == null){
			JSONObject obj = new JSONObject();
			try {
				obj.put("reason", "showNativeAd Call Activty is null");
			} catch (Exception e) {
				Log.e(LOG_TAG, "Error adding showFailed reason in showNativeCardForAd. No native Ads Found");
			}
			delegate.onShowFailed("NETWORK_SHOW_FAILED", obj);
		}
		else {
			Uri.parse(nativeAd.getMainFilePath());

			activity.runOnUiThread( new Runnable() {
				public void run() {
					String layoutName = getLayout(nativeAd);
					// getIdentifier returns 0 for a missing name. Names are prefix plus suffix;
					// portrait gives "fullscreenview_portrait_native" as the layout and
					// "fullscreenview_portrait_closeBtn" for the close button.
					final int layout = activity.getApplicationContext().getResources().getIdentifier(layoutName + "_native", "layout", activity.getApplicationContext().getPackageName());
					final int layoutID = activity.getApplicationContext().getResources().getIdentifier(layoutName + "_native", "id", activity.getApplicationContext().getPackageName());
					int closeButtonID = activity.getApplicationContext().getResources().getIdentifier(layoutName + "_closeBtn", "id", activity.getApplicationContext().getPackageName());
					int mainImgID = activity.getApplicationContext().getResources().getIdentifier(layoutName + "_mainImg", "id", activity.getApplicationContext().getPackageName());
					int actionBtnID = activity.getApplicationContext().getResources().getIdentifier(layoutName + "_actionBtn", "id", activity.getApplicationContext().getPackageName());


					// Saved so that every exit path below can undo the orientation lock: inflate
					// failure, image failure, close and action.
					final int savedOrientation = activity.getRequestedOrientation();
					int currOrientation = getScreenOrientation(activity);

					// Pins the orientation only when a fixed one was found, so a rotation cannot
					// change the layout while the card is shown.
					if(currOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE || currOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT ||currOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT || currOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
						activity.setRequestedOrientation(currOrientation);
					}

					// The card is added over the whole window by attaching it to the decor view's
					// root.
					ViewGroup myLayout = (ViewGroup)activity.getWindow().getDecorView().getRootView();
					View adView = null;

					try {
						// Inflated with attachToRoot false and added by hand below; a failed
						// inflate reports NETWORK_EXCEPTION and restores orientation.
						adView = activity.getLayoutInflater().inflate(layout, myLayout, false);
					} catch (Exception e) {
						JSONObject obj = new JSONObject();
						try {
							obj.put("exception", e.getMessage());
							obj.put("id", String.valueOf(nativeAd.getUniqueId()));
						} catch (Exception ex) {
							Log.e(LOG_TAG, "Error adding showFailed reason in showNativeCardForAd. No native Ads Found");
						}
						delegate.onShowFailed("NETWORK_EXCEPTION", obj);
						activity.setRequestedOrientation(savedOrientation);
						return;
					}


					if(adView != null){
						myLayout.addView(adView);
					}

					try {
						if (closeGraphic != null) {
							Button closeButton = (Button) activity.findViewById(closeButtonID);
							if (closeButton != null) {
								// setBackground exists only from API 16, so on older devices the
								// button keeps its default background.
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
									// for Android versions >= 4.1
									closeButton.setBackground(closeGraphic);
								}
							} else {
								throw new Exception("Close button was null");
							}
						}

						ImageView mainImg = (ImageView) activity.findViewById(mainImgID);
						if (mainImg != null) {
							// A missing or unreadable file gives a null bitmap, which goes to the
							// failure path below.
							Bitmap myBitmap = BitmapFactory.decodeFile(nativeAd.getMainFilePath());
							if (myBitmap != null) {
								Log.d(LOG_TAG, "myBitmap: height " + myBitmap.getHeight() + " width " + myBitmap.getWidth() + "bytes " + myBitmap.getByteCount());
								Drawable d = new BitmapDrawable(activity.getResources(), myBitmap);
								if (d != null) {
									mainImg.setImageDrawable(d);
								} else {
									throw new Exception("Drawable is null");
								}
							} else {
								throw new Exception("Bitmap is null");
							}
						} else {
							throw new Exception("ImageView is null");
						}
					} catch (Exception e) {
						Log.d(LOG_TAG, "Show Native Ad Exception: " + e.getMessage());
						JSONObject obj = new JSONObject();
						try {
							obj.put("exception", e.getMessage());
							obj.put("id", String.valueOf(nativeAd.getUniqueId()));
						} catch (Exception ex) {
							Log.e(LOG_TAG, "Error adding showFailed reason in showNativeCardForAd. No native Ads Found");
						}
						delegate.onShowFailed("NETWORK_EXCEPTION", obj);
						// Undoes the addView above, so a failed card does not stay on screen.
						if (adView != null) {
							myLayout.removeView(adView);
						}
						activity.setRequestedOrientation(savedOrientation);
						return;
					}

					//	Report the native ad impression to our server
					NewsFlash.reportNativeAdImpression(nativeAd.getUniqueId(), nativeAd.getPlacementName());

					// The impression report above is sent only after the image is in place, just
					// before onShowSucceeded.
					JSONObject obj = new JSONObject();
					try {
						obj.put("id", String.valueOf(nativeAd.getUniqueId()));
					} catch (Exception e) {
						Log.e(LOG_TAG, "Error adding showFailed reason in showNativeCardForAd. No native Ads Found");
					}
					delegate.onShowSucceeded("NETWORK_SHOW", obj);

					// Closing removes the view that carries layoutID, so the inflated layout's
					// root must have that id.
					Button closeButton = (Button) activity.findViewById(closeButtonID);
					closeButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							View myView = activity.findViewById(layoutID);
							ViewGroup parent = (ViewGroup)myView.getParent();
							parent.removeView(myView);
							//	Unlock the orientation so that it can go back to normal.
							activity.setRequestedOrientation(savedOrientation);

							JSONObject obj = new JSONObject();
							try {
								obj.put("id", String.valueOf(nativeAd.getUniqueId()));
							} catch (Exception e) {
								Log.e(LOG_TAG, "Error adding showFailed reason in showNativeCardForAd. No native Ads Found");
							}
							delegate.onDismissed("NATIVEAD_DISMISS", obj);
						}
					});

					String.valueOf(nativeAd.getUniqueId());

					// A tap reports the click, which may also open click_url, then sends
					// onAdClicked, removes the card and restores orientation. onDismissed comes
					// last.
					Button actionButton = (Button) activity.findViewById(actionBtnID);
					actionButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							//	Report the native ad click to our server
							NewsFlash.reportNativeAdClick(nativeAd.getUniqueId(), nativeAd.getPlacementName());

							JSONObject obj_click = new JSONObject();
							try {
								obj_click.put("id", String.valueOf(nativeAd.getUniqueId()));
							} catch (Exception e) {
								Log.e(LOG_TAG, "Error adding showFailed reason in showNativeCardForAd. No native Ads Found");
							}
							delegate.onAdClicked("NATIVEAD_CLICK", obj_click);
							View myView = activity.findViewById(layoutID);
							ViewGroup parent = (ViewGroup)myView.getParent();
							parent.removeView(myView);
							//	Unlock the orientation so that it can go back to normal.
							activity.setRequestedOrientation(savedOrientation);

							JSONObject obj_dismiss = new JSONObject();
							try {
								obj_dismiss.put("id", String.valueOf(nativeAd.getUniqueId()));
							} catch (Exception e) {
								Log.e(LOG_TAG, "Error adding showFailed reason in showNativeCardForAd. No native Ads Found");
							}
							delegate.onDismissed("NATIVEAD_DISMISS", obj_dismiss);
						}
					});
				}
			});
		}
	}

	//	This is used to post an impression report to our server
	public static void reportNativeAdImpression( int uniqueId, String placementName ) {
		// Sends a report only when the ad exists and has report_params; otherwise nothing happens.
		NativeAd nativeAd = NativeAdManager.getInstance().getNativeAd(uniqueId, placementName);

		if ( nativeAd != null && nativeAd.getAdvertiserData().containsKey("report_params") ) {
			try {
				String reportParams = (String)nativeAd.getAdvertiserData().get("report_params");
				// Appending report_params as a query and splitting the URL decodes it. For
				// example, "ad=7&src=x" becomes {ad=7, src=x}, and then action=impression is
				// added, replacing any action key already there.
				Map<String, String> reportQuery = splitQuery(new URL(reportingURL + "?" + reportParams));
				HashMap<String,Object> reportMap = new HashMap<String,Object>();
				for (Map.Entry<String, String> entry : reportQuery.entrySet()) {
					reportMap.put(entry.getKey(), entry.getValue());
				}
				reportMap.put("action", "impression");
				new NativeAdManager.SendPostRequest(reportingURL).execute(reportMap);		//	Send the params to the report URL
			} catch(Exception e) {
				Log.e(LOG_TAG, "reportNativeAdImpression: " + e.getMessage());
			}
		}
	}

	//	This is used to post a click report to our server
	public static void reportNativeAdClick( int uniqueId, String placementName ) {
		NativeAd nativeAd = NativeAdManager.getInstance().getNativeAd(uniqueId, placementName);
		if ( nativeAd != null ) {
			// The report and the link handling use separate guards, so a failed report still lets
			// click_url be followed.
			if ( nativeAd.getAdvertiserData().containsKey("report_params") ) {
				try {
					String reportParams = (String)nativeAd.getAdvertiserData().get("report_params");
					Map<String, String> reportQuery = splitQuery(new URL(reportingURL + "?" + reportParams));
					HashMap<String,Object> reportMap = new HashMap<String,Object>();
					for (Map.Entry<String, String> entry : reportQuery.entrySet()) {
						reportMap.put(entry.getKey(), entry.getValue());
					}
					reportMap.put("action", "click");
					new NativeAdManager.SendPostRequest(reportingURL).execute(reportMap);				//	Send the params to the report URL
				} catch(Exception e) {
					Log.e(LOG_TAG, "reportNativeAdClick: " + e.getMessage());
				}
			}
			if ( nativeAd.getAdvertiserData().containsKey("click_url") ) {
				String url = String.valueOf(nativeAd.getAdvertiserData().get("click_url"));
				// URLs with this prefix go to the delegate's onHandleIntent instead of the system;
				// handleIntent also clears busy.
				if(url.startsWith("bbb")){
					NewsFlash.handleIntent(url);
				}else{
					//open the link
					Uri uri = Uri.parse(url);
					// Any other URL is opened with ACTION_VIEW through the activity from init.
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					activity.startActivity(intent);
				}
			}
		}
	}

	/**
	 * The JSONObject.NULL sentinel gives an empty map; anything else is converted in depth by
	 * toMap.
	 */
	public static HashMap<String, Object>  jsonToMap(JSONObject json) throws JSONException {
		HashMap<String, Object> retMap = new HashMap<String,Object>();

		if(json != JSONObject.NULL) {
			retMap = toMap(json);
		}
		return retMap;
	}

	/**
	 * Nested objects become HashMaps and arrays become Lists, recursively, so the result holds no
	 * org.json containers. Key order is not kept.
	 */
	public static HashMap<String, Object> toMap(JSONObject object) throws JSONException {
		HashMap<String, Object> map = new HashMap<String,Object>();

		Iterator<String> keysItr = object.keys();
		while(keysItr.hasNext()) {
			String key = keysItr.next();
			// JSONObject.NULL values are neither JSONArray nor JSONObject, so they are stored
			// unchanged.
			Object o = object.get(key);
			if(o instanceof JSONArray) {
				o = toList((JSONArray)o);
			}
			else if(o instanceof JSONObject) {
				o = toMap((JSONObject)o);
			}
			map.put(key, o);
		}
		return map;
	}

	public static List<Object> toList(JSONArray array) throws JSONException {
		List<Object> list = new ArrayList<Object>();
		for(int i = 0; i < array.length(); i++) {
			Object o = array.get(i);
			if(o instanceof JSONArray) {
				o = toList((JSONArray)o);
			}
			else if(o instanceof JSONObject) {
				o = toMap((JSONObject)o);
			}
			list.add(o);
		}
		return list;
	}

	/**
	 * A URL with no query part gives a null query, which splitQuery turns into an empty map.
	 */
	public static Map<String, String> splitQuery(URL url) throws UnsupportedEncodingException {
		if ( url != null ) {
			return splitQuery(url.getQuery());
		} else {
			return new LinkedHashMap<String, String>();
		}
	}
	/**
	 * Decodes a query string as UTF-8 into an ordered map. For example, "start=2&range=3" gives
	 * {start=2, range=3}. A repeated key keeps the last value, and null gives an empty map. Empty
	 * pairs, as in "mv=2&&load_images=true" or "", are skipped. Every other pair must contain "=":
	 * one without it throws StringIndexOutOfBoundsException, which the callers catch.
	 */
	public static Map<String, String> splitQuery(String query) throws UnsupportedEncodingException {
		Map<String, String> query_pairs = new LinkedHashMap<String, String>();
		if ( query != null ) {
			String[] pairs = query.split("&");
			for (String pair : pairs) {
				if ( pair.isEmpty() ) continue;
				int idx = pair.indexOf("=");
				// Only the first "=" splits the pair: "a=b=c" gives key "a" and value "b=c", and
				// "=x" gives an empty key.
				query_pairs.put(URLDecoder.decode(pair.substring(0, idx), "UTF-8"), URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
			}
		}

		return query_pairs;
	}

	////	Requests the ad JSON data for the current placement from the server
	private static class AsyncAdURLGetter extends AsyncTask<String, Void, JSONObject> {
		/**
		 * Read in onPostExecute; true only when gameParams held load_images, whatever its value.
		 */
		private boolean loadImages = false;	//	set when the request asks for load_images

		/**
		 * Runs on a worker thread. Every failure is reported here through jsonDataFailed and null
		 * is returned, so onPostExecute does nothing more.
		 */
		@Override protected JSONObject doInBackground(String... params) {
			//	STOP LOOKING, THIS IS THE FUNCTION THAT DOES IT ALL BRING THE DATA IN!!!
			HttpURLConnection connection = null;

			//	Send along the device data here...
			String deviceParams = "androidID=" + DeviceDataGrabber.getAndroidID();
			// Device values are joined as is, without URL encoding.
			deviceParams = deviceParams.concat( "&androidAdID=" + DeviceDataGrabber.getAndroidAdvertisingID() );
			deviceParams = deviceParams.concat( "&gameVersion=" + DeviceDataGrabber.getGameVersionName() );
			deviceParams = deviceParams.concat( "&versionCode=" + DeviceDataGrabber.getGameVersionCode() );
			deviceParams = deviceParams.concat( "&osVersion=" + DeviceDataGrabber.getOSVersion() );
			deviceParams = deviceParams.concat( "&device=" + DeviceDataGrabber.getDevice() );
			deviceParams = deviceParams.concat( "&model=" + DeviceDataGrabber.getModel() );
			deviceParams = deviceParams.concat( "&userLocation=" + DeviceDataGrabber.getUserLocation() );

			try
			{
				URL pageURL = new URL(baseURL);
				connection = (HttpURLConnection)pageURL.openConnection();

				connection.setDoOutput(true);
				connection.setRequestMethod("POST");

				String gameParams = params[1];
				// The body is placement, the game query, then the device query. An empty
				// gameParams leaves "&&" in the middle.
				String parameters = "placement=" +  placement + "&" + gameParams + "&" + deviceParams;

				Log.d(LOG_TAG,"parameters : " + parameters );

				connection.setRequestProperty("Content-Length", "" + Integer.toString(parameters.getBytes().length));
				DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
				wr.writeBytes(parameters);
				wr.flush();
				wr.close();

				String result = "";
				InputStream response = connection.getInputStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(response));

				// Any status other than 200 ends the request as a failure.
				int status = connection.getResponseCode();

				if ( status != HttpURLConnection.HTTP_OK ) {
					jsonDataFailed(placement, "status code " + status + " returned");
					return null;
				}

				String line;
				while((line = reader.readLine()) != null)
				{
					result = result.concat(line + "\n");
				}
				response.close();
				reader.close();

				Log.d(LOG_TAG, "result: " + result);

				// The body must be a JSON array; other text throws and is reported by the catch
				// below.
				JSONArray resultArray = new JSONArray(result);
				if ( resultArray.length() == 0 ) {
					jsonDataFailed(placement, "Response contained no data");
					return null;
				}

				//	Save the max number of items into maxItems variable... this comes in handy
				int maxItems = resultArray.length();

				// Taken only to give onPostExecute a non-null result.
				JSONObject object = resultArray.getJSONObject(0);

				// Stored before the delegate is told, so onJsonDataDownloaded can already read it
				// through the getters.
				placementData.put(placement, result);
				jsonDataDownloaded(placement);

				//	Did we want to load images?
				Map<String, String> gameQuery = splitQuery(gameParams);
				// Without load_images, startDownloadIndex and itemsToDownload keep the values from
				// an earlier request, but no item is queued.
				if ( gameQuery.containsKey("load_images")) {
					loadImages = true;
					String start = "";
					if ( gameQuery.containsKey("start")) {
						start = gameQuery.get("start");
					}

					String range = "";
					if ( gameQuery.containsKey("range")) {
						range = gameQuery.get("range");
					}

					// A start or range that is not numeric throws NumberFormatException. The catch
					// reports it, although jsonDataDownloaded has already fired.
					if ( !start.isEmpty() ) {
						startDownloadIndex = Integer.parseInt(start);
					}
					if ( !range.isEmpty() ) {
						itemsToDownload = Integer.parseInt(range);
					}

					//	If start is not defined OR it is negative, set the start back to 0
					if ( start.isEmpty() || startDownloadIndex < 0  ) {
						startDownloadIndex = 0;
					}
					// A start at or past the end is pulled back to the last index.
					if ( startDownloadIndex >= resultArray.length() ) {
						// Worked example with 5 items and start 7: start becomes 4. With no range,
						// itemsToDownload is set to 5 and then to 5 - 4 = 1.
						startDownloadIndex = resultArray.length() - 1;
					}

					//	If the range is not defined OR is beyond what the json object contains, set the range to the maximum
					if ( range.isEmpty() || itemsToDownload < 0 || itemsToDownload > maxItems ) {
						// With 5 items, start 2 and range 10, the range first drops to 5.
						itemsToDownload = maxItems;
					}

					//	If necessary, reduce the range so that it doest go beyond the original number of items.
					if ( range.isEmpty() || (startDownloadIndex + itemsToDownload) > maxItems ) {
						// That example then ends with 5 - 2 = 3 items, indexes 2 to 4, while start
						// 3 with range 1 stays at 1.
						itemsToDownload = maxItems - startDownloadIndex;
					}
				}

				// Only the first item is returned, and only to tell onPostExecute that data
				// arrived; it queues image downloads only when load_images was asked for. A null
				// result means a failure has already been reported.
				return object;

			} catch (Exception e) {
				// Covers network, JSON and number parsing errors, reported on this worker thread.
				Log.e(LOG_TAG, "Something happened when trying to get the ad URL: ", e);
				jsonDataFailed(placement, e.getMessage());
			} finally {
				// Runs on every path, including the early returns above.
				if (connection != null) connection.disconnect();
			}
			return null;
		}

		/**
		 * Runs on the UI thread, so the first queueNativeAd and its callbacks start there.
		 */
		@Override
		protected void onPostExecute(JSONObject result) {
			try {
				if ( result != null && loadImages ) {
					// itemsDownloaded was reset by requestJsonData, so this queues
					// startDownloadIndex first.
					queueNativeAd(startDownloadIndex + itemsDownloaded);
				}
			} catch (Exception e) {
				Log.e(LOG_TAG, "error in post execute: ", e);
				//	Make sure that we release busy because we've finished our download
				busy = false;
				// Handles only what escapes queueNativeAd's own catch, and reports it as a JSON
				// failure.
				jsonDataFailed(placement, e.getMessage());
			}
		}
	}
}
