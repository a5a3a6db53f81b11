/*
 * Reads a string setting from the app's manifest meta-data by key, using the application context
 * of Unity's current activity, and holds a log helper gated by a debug flag.
 */
package com.dradavex.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class ApplicationUtils
{
 	public static boolean DEBUG = false;
	public static boolean enabled_ = true;	
	private static final String APP_TAG = "ApplicationUtils-N";
	
    private static void Log_(String message) 
    {
    	// Messages are written only while DEBUG is true.
    	if(DEBUG)
    	{
    		Log.d(APP_TAG, message);
    	}
    }
    
    public static String GetSetting(String setting)
    {
    	String apiKey = "";
    	
    	try 
        {
			Context context = UnityPlayer.currentActivity.getApplicationContext();
			ApplicationInfo ai;
			ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        	
          	// If the package has no meta-data, or the lookup throws NameNotFoundException, the
          	// empty string is returned. A key missing from meta-data that does exist gives the
          	// null from Bundle.getString.
          	if(ai.metaData != null)
          	{
          		apiKey = ai.metaData.getString(setting);
          	}
        } 
        catch (PackageManager.NameNotFoundException e) 
        {
        	Log.e(APP_TAG, "Unable to get application meta-data", e);
        }

        return apiKey;
    }
}
