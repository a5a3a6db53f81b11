/*
 * Collects device and app identifiers: Android ID, advertising ID, app version name and code, OS
 * release, device and model. Each is returned as a UTF-8 URL-encoded string ready to place in a
 * query. Most methods reach the application context through NewsFlash.getActivity(), so an
 * activity must be available before they are called. Failures inside each try block are swallowed
 * and leave a fixed default, mostly "unknown". getUserLocation returns a fixed placeholder.
 */
package com.dradavex.newsflash;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.lang.reflect.Method;
import java.net.URLEncoder;

public class DeviceDataGrabber {
	//Wrapper methods that return URL-encoded device and game strings.
	public static String getAndroidID()
	{
		ContentResolver resolver = NewsFlash.getActivity().getApplicationContext().getContentResolver();
		// ANDROID_ID may come back null, which the else branch maps to "unknown".
		String did = Settings.Secure.getString(resolver, Settings.Secure.ANDROID_ID );
		if( did != null )
		{
			try {
				// URLEncoder.encode declares a checked UnsupportedEncodingException, so the call
				// must sit in a try.
				did = URLEncoder.encode(did, "UTF-8");
			} catch (Exception e) {
				did  = "unknown";
			}
		}
		else
		{
			did = "unknown";
		}
		return did;
	}
	public static String getAndroidAdvertisingID(){
		// Placeholder returned when the Play services class is missing or any reflective step
		// fails.
		String adID = "00000000-0000-0000-0000-000000000000";
		try {
				// Reflection lets this compile and run without the Google Play services library; a
				// missing class throws ClassNotFoundException, which the catch below logs.
				Class ai = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
				Class[] argTypes = new Class[] { Context.class };
				Method m = ai.getDeclaredMethod("getAdvertisingIdInfo",argTypes);
		
				// getAdvertisingIdInfo is static, so invoke gets a null receiver.
				Object obADIC = m.invoke(null, NewsFlash.getActivity().getApplicationContext());
				if (obADIC != null) {
					Class infoClass = obADIC.getClass();
					Method getIdMethod = infoClass.getDeclaredMethod("getId");
		
					String ADID = (String) getIdMethod.invoke(obADIC);
					// If getId returns null, URLEncoder.encode throws NullPointerException; the
					// catch below handles it and the placeholder is kept.
					adID =  URLEncoder.encode(ADID, "UTF-8");
				}
		} catch (Exception e) {
			Log.d("DeviceDataGrabber", "Make sure your game is including the google play services lib. Cannot get android advertising ID for this reason: " + e.toString());
		}
		return adID;
	}
	
	public static String getGameVersionName()
	{
		String vn = "unknown";
		try {
			// Looks up this app's own package; flag 0 asks for no extra package data.
			PackageInfo p = NewsFlash.getActivity().getApplicationContext().getPackageManager().getPackageInfo( NewsFlash.getActivity() .getApplicationContext().getPackageName(), 0);
			vn = URLEncoder.encode( p.versionName, "UTF-8" );
		} catch (Exception e ) {}
		return vn;
	}
	
	public static String getGameVersionCode()
	{
		String vc = "unknown";
		try {
			PackageInfo p = NewsFlash.getActivity().getApplicationContext().getPackageManager().getPackageInfo( NewsFlash.getActivity().getApplicationContext().getPackageName(), 0);
			// versionCode is an int turned into decimal text, e.g. 42 becomes "42"; digits pass
			// through encoding unchanged.
			vc = URLEncoder.encode( Integer.toString( p.versionCode ), "UTF-8");
		} catch (Exception e ) {}
		return vc;
	}
	
	public static String getOSVersion()
	{
		String os = "unknown";
		try {
			os = URLEncoder.encode( Build.VERSION.RELEASE, "UTF-8" );
		} catch (Exception e ) {}
		return os;
	}
	
	public static String getDevice()
	{
		String dev = "unknown";
		try {
			dev = URLEncoder.encode( Build.DEVICE, "UTF-8" );
		} catch (Exception e ) {}
		return dev;
	}
	
	public static String getModel()
	{
		String mdl = "unknown";
		try {
			// Encoding changes spaces to plus signs, e.g. "Pixel 3" becomes "Pixel+3".
			mdl = URLEncoder.encode( Build.MODEL, "UTF-8" );
		} catch (Exception e ) { }
		return mdl;
	}
	
	public static String getUserLocation()
	{
		return "not_yet_implemented";
	}
	
}
