// Stand-in for the Facebook Audience Network SDK (com.facebook.ads.InterstitialAdListener): the
// interstitial callbacks on top of AdListener, as BBBFacebookAds implements them.
package com.facebook.ads;

public interface InterstitialAdListener extends AdListener
{
	void onInterstitialDisplayed(Ad ad);

	void onInterstitialDismissed(Ad ad);
}
