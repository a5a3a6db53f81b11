// Stand-in for the AdColony SDK (com.adcolony.sdk): a zone as reported to onRequestNotFilled.
// A zone counts as valid when it is a non-empty id that was given to configure.
package com.adcolony.sdk;

public class AdColonyZone
{
	private final String zoneId;
	private final boolean valid;

	AdColonyZone(String zoneId, boolean valid)
	{
		this.zoneId = zoneId;
		this.valid = valid;
	}

	public String getZoneID()
	{
		return zoneId;
	}

	public boolean isValid()
	{
		return valid;
	}
}
