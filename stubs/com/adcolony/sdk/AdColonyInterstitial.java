// Stand-in for the AdColony SDK (com.adcolony.sdk): a filled ad. With no fill the stand-in
// never hands one out; if one existed it would count as expired and show nothing.
package com.adcolony.sdk;

import android.util.Log;

public class AdColonyInterstitial
{
	private final String zoneId;

	AdColonyInterstitial(String zoneId)
	{
		this.zoneId = zoneId;
	}

	public String getZoneID()
	{
		return zoneId;
	}

	public boolean isExpired()
	{
		return true;
	}

	public void show()
	{
		Log.w("AdColony", "show zone=" + zoneId + ": ad expired, nothing shown");
	}
}
