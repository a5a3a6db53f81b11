// Stand-in for the AdColony SDK (com.adcolony.sdk): per-request options for requestInterstitial.
package com.adcolony.sdk;

public class AdColonyAdOptions
{
	private boolean resultsDialog = false;

	public AdColonyAdOptions enableResultsDialog(boolean enable)
	{
		this.resultsDialog = enable;
		return this;
	}
}
