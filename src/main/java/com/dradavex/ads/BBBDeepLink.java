/*
 * Holds deep-link Uris until the game asks for them, then turns the newest one into an action name
 * plus a JSON object of its query parameters and passes both to BBBAds.sendDeepLinkMsg. onCreate
 * must run first: until it does, saveDeepLink and handleDeepLink log an error and return.
 * onDestroy clears the static queue that both methods share. Links are pushed and popped at the
 * head of the deque, so the most recent link is handled first and older ones stay queued.
 */
package com.dradavex.ads;

import android.net.Uri;
import android.util.Log;

import org.json.JSONObject;

import java.util.ArrayDeque;
import java.util.Set;

public class BBBDeepLink
{
	private static final String LOG_TAG = "BBBDeepLink";
	
	private static boolean init = false;
	
	private static ArrayDeque<Uri> uriQueue;
	
	public BBBDeepLink() {}
	
	public static void onCreate()
	{
		init = true;
		uriQueue = new ArrayDeque<Uri>();
	}
	
	public static void onDestroy()
	{
		init = false;
		uriQueue.clear();
	}
	
	/**
	 * Store a deep link Uri with a "bbb" scheme so it can be handled later.
	 * 
	 * @param uri the deep link to store
	 */
	public static void saveDeepLink(Uri uri)
	{
		if(!init)
		{
			Log.e(LOG_TAG, "Error: Need to call BBBDeepLink.onCreate() and BBBDeepLink.onDestroy()");
			return;
		}
		
		if(BBBLogger.getLevel() >= 3) Log.d(LOG_TAG, "storeDeepLink");
		
		// The scheme is matched by prefix, so any scheme starting with "bbb" is stored. Other
		// links and a null Uri are dropped without a log entry.
		if (uri != null && uri.getScheme().startsWith("bbb"))
		{
			String url = uri.toString();
			
			if(BBBLogger.getLevel() >= 4) Log.d(LOG_TAG,"url: " + url);
			
			try
			{
				uriQueue.push(uri);
			}
			catch(Exception e)
			{
				Log.e(LOG_TAG, e.toString());
			}
		}
	}
	
	/**
	 * Take the most recent deep link from the queue and send its data back to the game.
	 */
	public static void handleDeepLink()
	{
		if(!init)
		{
			Log.e(LOG_TAG, "Error: Need to call BBBDeepLink.onCreate() and BBBDeepLink.onDestroy()");
			return;
		}
		
		if(BBBLogger.getLevel() >= 3) Log.d(LOG_TAG, "handleDeepLink");
		// With an empty queue nothing is sent to the game.
		if(uriQueue.size() > 0)
		{
			try
			{
				Uri uri = uriQueue.pop();
				if(uri != null)
				{
					processUri(uri);
				}
			}
			catch(Exception e)
			{
				Log.e(LOG_TAG, e.toString());
			}
		}
	}
	
	
	private static void processUri(Uri uri)
	{
		if(BBBLogger.getLevel() >= 3) Log.d(LOG_TAG, "processUri");
		
		if(uri != null)
		{
			String url = uri.toString();
			if(BBBLogger.getLevel() >= 4) Log.d(LOG_TAG,"url: " + url);
			String action = uri.getLastPathSegment();
			if(action != null)
			{
				if(BBBLogger.getLevel() >= 4) Log.d(LOG_TAG,"action: " + action);
				
				// If reading the parameter names throws UnsupportedOperationException, json stays
				// "" and the message is still sent with that empty value.
				String json = "";
				
				try
				{		
					Set<String> names = uri.getQueryParameterNames();
					
					String[] paramNames = names.toArray(new String[names.size()]);
					String[] paramValues = new String[names.size()];
					
					StringBuilder sb = new StringBuilder();
					sb.append("{");
					
					// Example: ?a=1&b=x"y builds {"a":"1","b":"x\"y"}. JSONObject.quote escapes
					// each name and value, and the comma after the last pair is removed below.
					for(int i = 0; i < names.size(); i++)
					{
						// For a repeated name getQueryParameter gives only the first value, and a
						// missing value becomes "".
						String tmp = uri.getQueryParameter(paramNames[i]);
						if(tmp != null) paramValues[i] = tmp;
						else paramValues[i] = "";
						
						//append to json string
						sb.append(JSONObject.quote(paramNames[i]) + ":" + JSONObject.quote(paramValues[i]) + ",");
						
						if(BBBLogger.getLevel() >= 4) Log.d(LOG_TAG,"Create Placement Inspect GUI");
					}
					
					//remove last ','
					if(names.size() > 0) sb.deleteCharAt(sb.length()-1);
					sb.append("}");
					json = sb.toString();
				}
				catch(UnsupportedOperationException e)
				{
					Log.e(LOG_TAG, e.toString());
				}
				//Send message of type action and value json.
				BBBAds.sendDeepLinkMsg(action, json);
			}
		}
	}
}
