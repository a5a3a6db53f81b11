// Stand-in for the Vungle SDK (com.vungle.publisher): per-play options for VunglePub.playAd.
package com.vungle.publisher;

public class AdConfig
{
	private String incentivizedUserId;
	private Orientation orientation;
	private boolean soundEnabled;

	public void setIncentivizedUserId(String userId)
	{
		this.incentivizedUserId = userId;
	}

	public void setOrientation(Orientation orientation)
	{
		this.orientation = orientation;
	}

	public void setSoundEnabled(boolean soundEnabled)
	{
		this.soundEnabled = soundEnabled;
	}
}
