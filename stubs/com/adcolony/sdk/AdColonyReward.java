// Stand-in for the AdColony SDK (com.adcolony.sdk): a reward given to AdColonyRewardListener when a
// rewarded zone's ad has played to its end; here every reward is a success.
package com.adcolony.sdk;

public class AdColonyReward
{
	private final String zoneId;

	AdColonyReward(String zoneId)
	{
		this.zoneId = zoneId;
	}

	public String getZoneID()
	{
		return zoneId;
	}
}
