// Stand-in for the AdColony SDK (com.adcolony.sdk): app-wide options given to configure.
package com.adcolony.sdk;

public class AdColonyAppOptions
{
	private String userId;
	private String originStore;

	public void setUserID(String userId)
	{
		this.userId = userId;
	}

	public void setOriginStore(String originStore)
	{
		this.originStore = originStore;
	}
}
