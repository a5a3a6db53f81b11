/*
 * Holds one process-wide log level, starting at 1, that other classes compare against before
 * logging; higher values enable more detail.
 */
package com.dradavex.ads;

import android.util.Log;

public class BBBLogger
{
	private static String LOG_TAG = "BBBLogger";
	
	private static int level = 1;
	
	public BBBLogger(){}

	public static void setLevel(int i)
	{
		if(level >= 1)
		{
			Log.d(LOG_TAG,"Changing log level from " + level + " to level " + i);
		}
		level = i;
	}
	public static int getLevel()
	{
		return level;
	}
}
