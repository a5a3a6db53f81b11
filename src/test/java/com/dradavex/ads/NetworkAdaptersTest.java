package com.dradavex.ads;

import static com.dradavex.ads.BBBNetworkEvent.NETWORK_AD_EXPIRED;
import static com.dradavex.ads.BBBNetworkEvent.NETWORK_ERROR_CALLBACK;
import static com.dradavex.ads.BBBNetworkEvent.NETWORK_LOAD_FAILED;
import static com.dradavex.ads.BBBNetworkEvent.NETWORK_MISSING_DATA;
import static com.dradavex.ads.BBBNetworkEvent.NETWORK_NOT_READY;
import static com.dradavex.ads.BBBNetworkEvent.NETWORK_SHOW_FAILED;
import static com.dradavex.ads.BBBNetworkEvent.NETWORK_UNKNOWN_AD_TYPE;
import static com.dradavex.ads.BBBNetworkEvent.NETWORK_VIEW_COMPLETE;
import static com.dradavex.ads.BBBNetworkEvent.NETWORK_VIEW_INCOMPLETE;
import static com.dradavex.ads.CachedMediation.attempt;
import static com.dradavex.ads.CachedMediation.code;
import static com.dradavex.ads.CachedMediation.last;
import static com.dradavex.ads.CachedMediation.logged;
import static com.dradavex.ads.CachedMediation.network;
import static com.dradavex.ads.CachedMediation.placement;
import static com.dradavex.ads.CachedMediation.report;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.adcolony.sdk.AdColonyInterstitial;
import com.dradavex.TestGame;
import com.facebook.ads.Ad;
import com.facebook.ads.InterstitialAd;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;

import java.lang.reflect.Constructor;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each adapter's answers to the mediator, and its SDK's callbacks as the game hears them. */
@RunWith(RobolectricTestRunner.class)
public class NetworkAdaptersTest {
	@Before
	public void startWithOneNetworkPerPlacement() {
		CachedMediation.start(
			placement("ac", "priority", "AdColony 1 reward zone_id=z1"),
			placement("ac_int", "priority", "AdColony 1 interstitial zone_id=z2"),
			placement("ac_nozone", "priority", "AdColony 1 video"),
			placement("vg", "priority", "Vungle 1 video placement=V1"),
			placement("tj", "priority", "Tapjoy 1 interstitial"),
			placement("ss_i", "priority", "Supersonic 1 interstitial placement_id=SI"),
			placement("ss_v", "priority", "Supersonic 1 video placement_id=SV"),
			placement("ss_r", "priority", "Supersonic 1 reward placement_id=SR"),
			placement("fb_i", "priority", "FacebookAds 1 interstitial placement_id=FI"),
			placement("fb_r", "priority", "FacebookAds 1 reward placement_id=FR"),
			placement("fb_v", "priority", "FacebookAds 1 video placement_id=FV"),
			placement("fb_x", "priority", "FacebookAds 1 interstitial"));
	}

	@Test
	public void adColony() throws Exception {
		BBBAdColony ac = network("ac", "AdColony");
		// The listener the adapter hands AdColony with each request; it holds only the adapter.
		BBBAdColony.BBBAdColonyInterstitialListener sdk = ac.new BBBAdColonyInterstitialListener(ac);
		AdColonyInterstitial ad = filled("z1"), other = filled("z9");
		loadFails("ac_int", NETWORK_UNKNOWN_AD_TYPE);
		loadFails("ac_nozone", NETWORK_MISSING_DATA);
		assertEquals("zone id not set", attempt("ac_nozone", "load").getString("reason"));
		BBBMediator.loadPlacement("ac", "");
		sdk.onRequestFilled(other);
		TestGame.idle();
		assertEquals(NETWORK_ERROR_CALLBACK.getCode(), attempt("ac", "load").getInt("code"));	// not filled

		BBBMediator.loadPlacement("ac", "");
		sdk.onRequestFilled(ad);
		TestGame.idle();
		assertEquals(Arrays.asList("ac&AdColony"), TestGame.sent("adDidLoad"));
		BBBMediator.showPlacement("ac", "", true, false);	// the stand-in's ads are always expired
		assertEquals("ac&AdColony", last("adDidFail"));
		assertEquals(NETWORK_AD_EXPIRED.getCode(), attempt("ac", "show").getInt("code"));
		sdk.onOpened(other);
		sdk.onOpened(ad);
		sdk.onClicked(ad);
		sdk.onClosed(ad);
		assertEquals(Arrays.asList("ac&AdColony"), TestGame.sent("adDidShow"));
		assertEquals("ac&AdColony&", last("adWasClicked"));
		assertEquals("ac&AdColony", last("adDidDismiss"));
	}

	@Test
	public void vungle() throws Exception {
		BBBVungle vg = network("vg", "Vungle");
		BBBMediator.loadPlacement("vg", "");
		vg.onAdAvailabilityUpdate("V2", true);
		TestGame.idle();
		assertEquals(NETWORK_MISSING_DATA.getCode(), attempt("vg", "load").getInt("code"));	// never playable here

		BBBMediator.loadPlacement("vg", "");
		vg.onAdAvailabilityUpdate("V1", true);
		TestGame.idle();	// the stand-in's own update comes too late to count
		assertEquals(Arrays.asList("vg&Vungle"), TestGame.sent("adDidLoad"));
		BBBMediator.showPlacement("vg", "", true, false);
		assertEquals("vg&Vungle", last("adDidFail"));
		assertEquals(NETWORK_SHOW_FAILED.getCode(), attempt("vg", "show").getInt("code"));

		vg.onAdStart("V1");
		assertEquals("vg&Vungle", last("adDidShow"));
		vg.onAdEnd("V1", true, true);
		assertEquals(NETWORK_VIEW_COMPLETE.getCode(), report("vg", "dismiss").getInt("code"));
		assertEquals("vg&Vungle&", last("adWasClicked"));
		vg.onAdEnd("V1", false, false);
		assertEquals(NETWORK_VIEW_INCOMPLETE.getCode(), code("vg"));
		vg.onUnableToPlayAd("V1", "gone");
		assertEquals("gone", report("vg", null).getString("reason"));
		assertEquals(Arrays.asList("vg&", "vg&Vungle", "vg&Vungle", "vg&Vungle"), TestGame.sent("adDidFail"));
		assertEquals(1, TestGame.sent("adDidDismiss").size());
	}

	@Test
	public void tapjoy() throws Exception {
		BBBTapjoy tj = network("tj", "Tapjoy");
		TJPlacement content = new TJPlacement(BBBAds.getContext(), "tj", tj);
		loadFails("tj", NETWORK_NOT_READY);	// Tapjoy never connects here
		tj.onRequestFailure(content, new TJError(3, "no fill"));
		assertEquals(NETWORK_ERROR_CALLBACK.getCode(), code("tj"));
		assertEquals("3", report("tj", null).getString("errorCode"));
		tj.onRequestSuccess(content);	// with no content
		assertEquals(NETWORK_LOAD_FAILED.getCode(), code("tj"));

		tj.onContentShow(content);
		assertEquals("tj&Tapjoy", last("adDidShow"));
		tj.onVideoStart(content);
		tj.onVideoComplete(content);
		tj.onContentDismiss(content);
		assertEquals(NETWORK_VIEW_COMPLETE.getCode(), code("tj"));
		tj.onContentDismiss(content);
		assertFalse(report("tj", "dismiss").has("code"));
		tj.onVideoStart(content);
		tj.onContentDismiss(content);
		assertEquals(NETWORK_VIEW_INCOMPLETE.getCode(), code("tj"));
		assertEquals(Arrays.asList("tj&Tapjoy", "tj&Tapjoy"), TestGame.sent("adDidDismiss"));
		assertEquals("tj&Tapjoy", last("adDidFail"));
	}

	@Test
	public void supersonic() throws Exception {
		BBBSupersonic interstitial = network("ss_i", "Supersonic"), video = network("ss_v", "Supersonic");
		loadFails("ss_v", NETWORK_LOAD_FAILED);
		loadFails("ss_r", NETWORK_UNKNOWN_AD_TYPE);
		BBBMediator.loadPlacement("ss_i", "");
		TestGame.idle();
		assertEquals("520", attempt("ss_i", "load").getString("errorCode"));

		BBBMediator.loadPlacement("ss_i", "");
		interstitial.onInterstitialAdReady();
		TestGame.idle();
		assertEquals(Arrays.asList("ss_i&Supersonic"), TestGame.sent("adDidLoad"));
		BBBMediator.showPlacement("ss_i", "", true, false);
		assertEquals(NETWORK_SHOW_FAILED.getCode(), attempt("ss_i", "show").getInt("code"));
		interstitial.onInterstitialAdShowSucceeded();
		interstitial.onInterstitialAdClicked();
		interstitial.onInterstitialAdClosed();
		interstitial.onInterstitialAdShowFailed(new IronSourceError(509, "no ads"));
		assertEquals("509", report("ss_i", null).getString("errorCode"));
		assertEquals("ss_i&Supersonic&", last("adWasClicked"));

		video.onRewardedVideoAdOpened();
		video.onRewardedVideoAdRewarded(new Placement());
		video.onRewardedVideoAdClosed();
		assertEquals(NETWORK_VIEW_COMPLETE.getCode(), code("ss_v"));
		video.onRewardedVideoAdClosed();
		assertEquals(NETWORK_VIEW_INCOMPLETE.getCode(), code("ss_v"));
		assertEquals(Arrays.asList("ss_i&Supersonic", "ss_v&Supersonic"), TestGame.sent("adDidShow"));
		assertEquals(Arrays.asList("ss_i&Supersonic", "ss_v&Supersonic"), TestGame.sent("adDidDismiss"));
		assertEquals(Arrays.asList("ss_v&", "ss_r&", "ss_i&", "ss_i&Supersonic", "ss_i&Supersonic", "ss_v&Supersonic"),
				TestGame.sent("adDidFail"));
	}

	@Test
	public void facebookAds() throws Exception {
		BBBFacebookAds interstitial = network("fb_i", "FacebookAds"), rewarded = network("fb_r", "FacebookAds");
		loadFails("fb_x", NETWORK_MISSING_DATA);
		assertEquals("missing placement id", attempt("fb_x", "load").getString("reason"));
		loadFails("fb_v", NETWORK_UNKNOWN_AD_TYPE);
		BBBMediator.loadPlacement("fb_i", "");
		TestGame.idle();
		assertEquals("1000", attempt("fb_i", "load").getString("errorCode"));

		Ad ad = new InterstitialAd(BBBAds.getContext(), "FI");
		interstitial.onAdClicked(ad);
		interstitial.onInterstitialDismissed(ad);
		assertEquals("fb_i&FacebookAds&", last("adWasClicked"));
		rewarded.onRewardedVideoClosed();
		assertEquals(NETWORK_VIEW_INCOMPLETE.getCode(), code("fb_r"));
		rewarded.onRewardedVideoCompleted();
		rewarded.onRewardedVideoClosed();
		assertEquals(NETWORK_VIEW_COMPLETE.getCode(), code("fb_r"));
		assertEquals(Arrays.asList("fb_r&FacebookAds"), TestGame.sent("adDidShow"));
		assertEquals(Arrays.asList("fb_i&FacebookAds", "fb_r&FacebookAds"), TestGame.sent("adDidDismiss"));
		assertEquals("fb_r&FacebookAds", last("adDidFail"));
	}

	@Test
	public void tapjoyExtrasReachTheAdapterAndTheSdk() {
		int level = BBBLogger.getLevel();
		BBBLogger.setLevel(3);	// the adapter says what it did only from level 3
		try {
			BBBMediator.completeAction("Tapjoy", "level_done");
			BBBMediator.getTapjoyPoints();
			BBBMediator.completeAction("Nowhere", "level_done");
		} finally {
			BBBLogger.setLevel(level);
		}
		// Not connected here, so the adapter drops the action and asks for no balance.
		assertEquals(2, logged("BBBTapjoy", "ERROR: Tapjoy not ready"));
		assertEquals(1, logged("BBBTapjoy", "updatePoints"));
		assertEquals(1, logged("BBBMediator", "failed to complete action"));

		BBBTapjoyEvents.trackEvent("start");
		BBBTapjoyEvents.trackEvent("buy", "7");
		BBBTapjoyEvents.trackPurchase("gems", 0.99);
		BBBTapjoyEvents.setUserLevel(5);
		BBBTapjoyEvents.enablePushNotifications(true);
		BBBTapjoyEvents.addUserTag("vip");
		BBBTapjoyEvents.removeUserTag("vip");
		for (String call : new String[] {"trackEvent start", "trackEvent category=null name=buy p1=7 p2=null",
				"trackPurchase gems 0.99 USD campaign=null", "setUserLevel 5", "setPushNotificationDisabled false",
				"addUserTag vip", "removeUserTag vip"}) {
			assertEquals(call, 1, logged("Tapjoy", call));
		}
	}

	static void loadFails(String placement, BBBNetworkEvent answer) throws Exception {
		BBBMediator.loadPlacement(placement, "");
		assertEquals(placement + "&", last("adDidFail"));
		assertEquals(answer.getCode(), attempt(placement, "load").getInt("code"));
	}

	/** An ad as AdColony fills it (the stand-in hands none out). */
	static AdColonyInterstitial filled(String zone) throws Exception {
		Constructor<AdColonyInterstitial> c = AdColonyInterstitial.class.getDeclaredConstructor(String.class);
		c.setAccessible(true);
		return c.newInstance(zone);
	}
}
