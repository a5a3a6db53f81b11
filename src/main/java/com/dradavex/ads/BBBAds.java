/*
 * Holds the host activity, its application context, a layout and a GL surface in one static
 * instance that the other ad classes read through static getters. It also forwards ad, news flash,
 * deep link and report events to the Unity object UnityAdManager. init must run before any getter
 * or queueEvent, because each of them dereferences the instance, and close clears that instance
 * again. Each message to Unity carries a single string, so events with several values join them
 * with '&'.
 */
package com.dradavex.ads;

import android.app.Activity;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.widget.RelativeLayout;

import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class BBBAds {	
	private Activity mActivity;
	private Context mContext;
	private RelativeLayout mLayout;
	private GLSurfaceView mSurface;
	
	/**
	 * Created by the first init call and reset to null by close.
	 */
	private static BBBAds mAds;

	/**
	 * Repeat calls reuse the instance and overwrite all four fields; the stored context is the
	 * application context, not the activity.
	 */
	public static synchronized void init(Activity activity, RelativeLayout layout, GLSurfaceView surface)
	{
		if (mAds == null)
		{
			mAds = new BBBAds();
		}
		
		mAds.mActivity = activity;
		mAds.mContext = activity.getApplicationContext();
		mAds.mLayout = layout;
		mAds.mSurface = surface;
	}
	
	/**
	 * Expects a prior init, since it writes through the instance before clearing it.
	 */
	public static synchronized void close()
	{
		mAds.mActivity = null;
		mAds.mContext = null;
		mAds.mLayout = null;
		mAds.mSurface = null;
		mAds = null;
	}
	
	public static BBBAds getInstance()
	{
		return mAds;
	}
	
    public static Activity getActivity()
    {
    	return mAds.mActivity;
    }

    public static Context getContext()
    {
    	return mAds.mContext;
    }
    
    public static RelativeLayout getLayout()
    {
    	return mAds.mLayout;
    }

    public static GLSurfaceView getSurface()
    {
    	return mAds.mSurface;
    }

	/**
	 * Runs the task on the GL surface's render thread; without a surface the task is logged as
	 * dropped and never runs.
	 */
	public static void queueEvent(Runnable runnable)
	{		
		if (mAds.mSurface != null)
		{
			mAds.mSurface.queueEvent(runnable);			
		}
		else
		{
			Log.w("BBBAds", "No surface set, Runnable will be dropped");
		}
	}
	
	/**----------------------------------------------------------------------------------*
	 * Methods to send messages back to Unity
	 *-----------------------------------------------------------------------------------*/
	public static void sendTapjoyPoints(int pointTotal)
	{
		UnityPlayer.UnitySendMessage("UnityAdManager", "sendTapjoyPoints", Integer.toString(pointTotal)); 
	}
	
	public static void mediationFailed()
	{
		UnityPlayer.UnitySendMessage("UnityAdManager", "mediationFailed", ""); 		
	}

	public static void mediationSucceeded() 
	{
		UnityPlayer.UnitySendMessage("UnityAdManager", "mediationSucceeded", "");
	}

	public static void adDidDismiss(String placement, String network)
	{
		// Placement and network are sent as one string in the form placement&network.
		String params = placement + "&"  + network;
		UnityPlayer.UnitySendMessage("UnityAdManager", "adDidDismiss", params); 		
	}

	public static void adDidFail(String placement, String network)
	{
		String params = placement + "&"  + network;
		UnityPlayer.UnitySendMessage("UnityAdManager", "adDidFail", params); 		
	}

	public static void adDidShow(String placement, String network) 
	{
		String params = placement + "&" + network;
		UnityPlayer.UnitySendMessage("UnityAdManager", "adDidShow", params); 		
	}

	public static void adDidLoad(String placement, String network) 
	{
		String params = placement + "&" + network;
		UnityPlayer.UnitySendMessage("UnityAdManager", "adDidLoad", params); 
	}
	
	public static void adWasClicked(String placement, String network, String additionalData) 
	{
		// Three values are joined, so placement p, network n and data d arrive as "p&n&d".
		String params = placement + "&" + network + "&" + additionalData;
        UnityPlayer.UnitySendMessage("UnityAdManager", "adWasClicked", params); 
	}

	public static void sendDeepLinkMsg(String action, String jsonString)
	{
		// The params JSON is parsed before anything is added, so a parse failure sends an empty
		// object "{}"; otherwise Unity receives an object with an action string and a nested
		// params object.
		JSONObject deepLinkJson = new JSONObject();		
		try {
			JSONObject params = new JSONObject(jsonString);
			deepLinkJson.accumulate("action", action);
			deepLinkJson.accumulate("params", params);			
    	} catch (JSONException e) {
    		Log.e("BBBAds BBBDeepLink:", "error: " + e.getMessage());
    	}
		
		UnityPlayer.UnitySendMessage("UnityAdManager", "sendDeepLinkMsg", deepLinkJson.toString()); 
	}
	
	public static void newsFlashJsonDataDownloaded(String placement)
	{
	    UnityPlayer.UnitySendMessage("UnityAdManager", "newsFlashJsonDataDownloaded", placement); 	
	}
	
	public static void newsFlashJsonDataFailed(String placement, String errorMsg)
	{
		String params = placement + "&"  + errorMsg;
		UnityPlayer.UnitySendMessage("UnityAdManager", "newsFlashJsonDataFailed", params); 
	}
	
	public static void newsFlashImageDataDownloaded(String placement, int index)
	{
		// Only the placement is sent; the index is not part of the message.
		UnityPlayer.UnitySendMessage("UnityAdManager", "newsFlashImageDataDownloaded", placement); 
	}
	
	public static void newsFlashImageDataFailed(String placement, int index, String errorMsg)
	{
		String params = placement + "&"  + errorMsg;
		UnityPlayer.UnitySendMessage("UnityAdManager", "newsFlashImageDataFailed", params); 
	}
	
	public static void newsFlashImageDataDownloadComplete(String placement)
	{
		// The Unity method name here is imageDataDownloadComplete, which differs from this Java
		// method's name.
		UnityPlayer.UnitySendMessage("UnityAdManager", "imageDataDownloadComplete", placement);
	}
	
	public static void sendReport(String event, String key, String data) 
	{
		// Sends event, key and data as one string in the form event&key&data.
		String params = event + "&"  + key + "&" + data;
		UnityPlayer.UnitySendMessage("UnityAdManager", "sendReport", params);
	}		

}
