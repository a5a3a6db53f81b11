// Stand-in for the Facebook Audience Network SDK (com.facebook.ads.S2SRewardedVideoAdListener): the
// rewarded video callbacks (with the server-to-server reward results) on top of AdListener, as
// BBBFacebookAds implements them.
package com.facebook.ads;

public interface S2SRewardedVideoAdListener extends AdListener
{
	void onRewardedVideoCompleted();

	void onRewardedVideoClosed();

	void onRewardServerSuccess();

	void onRewardServerFailed();
}
