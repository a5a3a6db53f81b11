// Stand-in for the Facebook Audience Network SDK (com.facebook.ads.RewardData): the user id and
// currency sent along with a rewarded video for the server-to-server reward. Only held here.
package com.facebook.ads;

public class RewardData
{
	private final String userId;
	private final String currency;

	public RewardData(String userId, String currency)
	{
		this.userId = userId;
		this.currency = currency;
	}

	@Override
	public String toString()
	{
		return "userId=" + userId + ", currency=" + currency;
	}
}
