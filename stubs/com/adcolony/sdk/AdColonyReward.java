// Stand-in for the AdColony SDK (com.adcolony.sdk): a reward given to AdColonyRewardListener.
// With no fill no reward is ever given.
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
