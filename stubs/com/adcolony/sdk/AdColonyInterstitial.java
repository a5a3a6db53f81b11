// Stand-in for the AdColony SDK (com.adcolony.sdk): a filled ad, which does not expire here. Its
// show returns true and plays to the end: onOpened, then, for a rewarded zone (one whose id has
// "reward" in it; the real SDK learns this from the zone's setup), onReward with a successful
// AdColonyReward to the reward listener, then onClosed. An ad shows once; a later show returns false
// and shows nothing. Callbacks are posted on the main looper.
package com.adcolony.sdk;

import android.util.Log;

public class AdColonyInterstitial
{
	private final String zoneId;
	private final AdColonyInterstitialListener listener;
	private boolean shown = false;

	AdColonyInterstitial(String zoneId, AdColonyInterstitialListener listener)
	{
		this.zoneId = zoneId;
		this.listener = listener;
	}

	public String getZoneID()
	{
		return zoneId;
	}

	public boolean isExpired()
	{
		return false;
	}

	public boolean show()
	{
		Log.d("AdColony", "show zone=" + zoneId + (shown ? ": already shown, nothing shown" : ": plays to the end"));
		if (shown)
		{
			return false;
		}
		shown = true;
		final AdColonyInterstitial ad = this;
		AdColony.post(new Runnable() {
			public void run() {
				listener.onOpened(ad);
				AdColonyRewardListener rewards = AdColony.getRewardListener();
				if (rewards != null && zoneId.contains("reward"))
				{
					rewards.onReward(new AdColonyReward(zoneId));
				}
				listener.onClosed(ad);
			}
		});
		return true;
	}
}
