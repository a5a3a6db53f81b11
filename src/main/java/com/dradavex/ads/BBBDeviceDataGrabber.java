/*
 * Reads device and app identifiers from BBBAds.getContext() and Build, and returns each one
 * URL-encoded as UTF-8 so it can be placed straight into a query string. When a read or the
 * encoding throws, the getters fall back to a fixed string: "unknown" in most cases and an
 * all-zero advertising ID in one. At log level 4 or above they also log the value they read. The
 * methods share no state and can be called in any order.
 */
package com.dradavex.ads;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.lang.reflect.Method;
import java.net.URLEncoder;

public class BBBDeviceDataGrabber
{

	private static String LOG_TAG = "BBBDeviceDataGrabber";
	
	/**
	 * AndroidID
	 */
	public static String getAndroidID()
	{
		// A null ANDROID_ID skips the encoding and ends in the "unknown" fallback.
		String androidID = Settings.Secure.getString(BBBAds.getContext().getContentResolver(), Settings.Secure.ANDROID_ID); 
		if(androidID != null)
		{
			try 
			{
				if(BBBLogger.getLevel() >= 4) Log.d(LOG_TAG, "Android ID: " + androidID);
				return URLEncoder.encode(androidID, "UTF-8");
			} 
			catch (Exception e) {}
		}
		if(BBBLogger.getLevel() >= 4) Log.d(LOG_TAG, "Android ID: unknown");
		return "unknown";
	}

	
	/**
	 * Advertising ID, read through reflection so the play services lib is optional
	 */
	public static String getAndroidAdvertisingID()
	{
		try
		{
			// Reflection means a missing Play services class throws ClassNotFoundException, which
			// lands in the catch below and returns the all-zero ID.
			Class<?> admanager = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
			Class[] args = new Class[1];
			args[0] = Context.class;
			Method m = admanager.getDeclaredMethod("getAdvertisingIdInfo", args);
			// getAdvertisingIdInfo is static, so the receiver is null. Any exception it raises,
			// wrapped by invoke, also ends in the fallback.
			Object obj = m.invoke(null, BBBAds.getContext());
			//read the id from the returned info object
			if (obj != null)
			{
				Class<?> infoClass = obj.getClass();
				// getId is looked up on the runtime class of the returned info object.
				Method getIdMethod = infoClass.getDeclaredMethod("getId");
				// A null id makes URLEncoder.encode throw, and that is caught and turned into the
				// fallback.
				String id = (String) getIdMethod.invoke(obj);
				if(BBBLogger.getLevel() >= 4) Log.d(LOG_TAG, "Android Ad ID: " + id);
				return URLEncoder.encode(id,"UTF-8");
			}
		}
		catch(Exception e)
		{
			// This message is logged whatever the log level is.
			Log.d(LOG_TAG, "Make sure your game is including the google play services lib. Cannot get android advertising ID for this reason: " + e.toString());
		}
		if(BBBLogger.getLevel() >= 4) Log.d(LOG_TAG, "Android Ad ID: 00000000-0000-0000-0000-000000000000");
		return "00000000-0000-0000-0000-000000000000";
	}
   
    public static String getGameVersionName()
    {
    	try
    	{
    		PackageInfo pInfo = BBBAds.getContext().getPackageManager().getPackageInfo(BBBAds.getContext().getPackageName(), 0);
    		if(BBBLogger.getLevel() >= 4) Log.d(LOG_TAG, "Game Version Name: " + pInfo.versionName);
    		return URLEncoder.encode(pInfo.versionName,"UTF-8");
    	}
    	catch(Exception e)
    	{
    		if(BBBLogger.getLevel() >= 4) Log.d(LOG_TAG, "Game Version Name: unknown");
    		return "unknown";
    	}
    }
	
    public static String getGameVersionCode()
    {
    	try
    	{
    		PackageInfo pInfo = BBBAds.getContext().getPackageManager().getPackageInfo(BBBAds.getContext().getPackageName(), 0);
    		if(BBBLogger.getLevel() >= 4) Log.d(LOG_TAG, "Game Version Code: " + pInfo.versionCode);
    		// The int versionCode is turned into a string before encoding. For example, 42 becomes
    		// "42".
    		return URLEncoder.encode(Integer.toString(pInfo.versionCode),"UTF-8");
    	}
    	catch(Exception e)
    	{
    		if(BBBLogger.getLevel() >= 4) Log.d(LOG_TAG, "Game Version Code: unknown");
    		return "unknown";
    	}
    }
    public static String getOSVersion()
    {
    	try
    	{
    		if(BBBLogger.getLevel() >= 4) Log.d(LOG_TAG, "Game OS Version: " + Build.VERSION.RELEASE);
    		return URLEncoder.encode(Build.VERSION.RELEASE, "UTF-8");
    	}
    	catch(Exception e)
    	{
    		if(BBBLogger.getLevel() >= 4) Log.d(LOG_TAG, "Game OS Version: unknown");
    		return "unknown";
    	}
    }

	public static String getDevice()
	{
		try
		{
			if(BBBLogger.getLevel() >= 4) Log.d(LOG_TAG, "device: " + Build.DEVICE);
			return URLEncoder.encode(Build.DEVICE, "UTF-8");
		}
		catch(Exception e)
		{
			if(BBBLogger.getLevel() >= 4) Log.d(LOG_TAG, "device: unknown");
			return "unknown";
		}
	}

	public static String getModel()
	{
		try
		{
			if(BBBLogger.getLevel() >= 4) Log.d(LOG_TAG, "model: " + Build.MODEL);
			// Encoding replaces spaces with '+'. For example, a model "Pixel 3" is returned as
			// "Pixel+3".
			return URLEncoder.encode(Build.MODEL, "UTF-8");
		}
		catch(Exception e)
		{
			if(BBBLogger.getLevel() >= 4) Log.d(LOG_TAG, "model: unknown");
			return "unknown";
		}
	}
  

	//currently not implemented
	public static String getUserLocation()
	{
		// Returns a constant and does no lookup.
		return "not_yet_implemented";
	}
}
