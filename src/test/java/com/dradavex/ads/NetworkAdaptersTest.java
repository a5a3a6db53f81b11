/*
 * Drives the AdColony, Vungle, Tapjoy, Supersonic and FacebookAds adapters through the mediator,
 * each from a one-network placement. It then calls their SDK callbacks directly and checks the
 * codes and fields that each report carries. Each placement string names a network, a number, an
 * ad type and optional key=value data. Placements that lack their id or use a type the network
 * refuses are there to produce the failure answers. Results are read back through
 * CachedMediation's attempt, report, code, last and logged. loadFails and playsThrough wrap the
 * load, await and show sequence shared by the tests.
 */
package com.dradavex.ads;

import static com.dradavex.ads.BBBNetworkEvent.NETWORK_ERROR_CALLBACK;
import static com.dradavex.ads.BBBNetworkEvent.NETWORK_LOAD_FAILED;
import static com.dradavex.ads.BBBNetworkEvent.NETWORK_MISSING_DATA;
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

import com.dradavex.TestGame;
import com.facebook.ads.InterstitialAd;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each adapter's answers to the mediator: loaded, shown and dismissed through its SDK's stand-in, and its refusals. */
@RunWith(RobolectricTestRunner.class)
public class NetworkAdaptersTest {
	@Before
	public void startWithOneNetworkPerPlacement() {
		// Runs before each test, so every test sees all fourteen placements afresh.
		CachedMediation.start(
			placement("ac", "priority", "AdColony 1 reward zone_id=z_reward"),
			placement("ac_int", "priority", "AdColony 1 interstitial zone_id=z2"),
			placement("ac_nozone", "priority", "AdColony 1 video"),
			placement("vg", "priority", "Vungle 1 video placement=V1"),
			placement("vg_none", "priority", "Vungle 1 video"),
			placement("tj_video", "priority", "Tapjoy 1 video"),
			placement("ss_i", "priority", "Supersonic 1 interstitial placement_id=SI"),
			placement("ss_v", "priority", "Supersonic 1 video placement_id=SV"),
			placement("ss_r", "priority", "Supersonic 1 reward placement_id=SR"),
			placement("ss_l", "priority", "Supersonic 1 list placement_id=SL"),
			placement("fb_i", "priority", "FacebookAds 1 interstitial placement_id=FI"),
			placement("fb_r", "priority", "FacebookAds 1 reward placement_id=FR"),
			placement("fb_v", "priority", "FacebookAds 1 video placement_id=FV"),
			placement("fb_x", "priority", "FacebookAds 1 interstitial"));
	}

	@Test
	public void adColony() throws Exception {
		// AdColony takes the reward type here but refuses interstitial, answering
		// NETWORK_UNKNOWN_AD_TYPE.
		loadFails("ac_int", NETWORK_UNKNOWN_AD_TYPE);
		loadFails("ac_nozone", NETWORK_MISSING_DATA);
		// attempt returns the load attempt's record, whose reason names what was missing.
		assertEquals("zone id not set", attempt("ac_nozone", "load").getString("reason"));
		playsThrough("ac", "AdColony");
		assertFalse(report("ac", "dismiss").has("code"));	// its close tells nothing of the view
		// network gives the adapter instance that serves this placement for the named network.
		network("ac", "AdColony").show("");	// again, with no new load: the SDK refuses the shown ad
		assertEquals(NETWORK_SHOW_FAILED.getCode(), code("ac"));
	}

	@Test
	public void vungle() throws Exception {
		loadFails("vg_none", NETWORK_MISSING_DATA);	// no placement, so none given to init
		playsThrough("vg", "Vungle");
		assertEquals(NETWORK_VIEW_COMPLETE.getCode(), report("vg", "dismiss").getInt("code"));

		BBBVungle vg = network("vg", "Vungle");
		// Arguments as used here: placement V1, not completed, clicked.
		vg.onAdEnd("V1", false, true);	// cut short, with a click
		// The cut-short view is reported with NETWORK_VIEW_INCOMPLETE, and the click then goes out
		// as adWasClicked.
		assertEquals(NETWORK_VIEW_INCOMPLETE.getCode(), report("vg", "latency").getInt("code"));
		assertEquals("vg&Vungle&", last("adWasClicked"));
		vg.onUnableToPlayAd("V1", "gone");
		// The message passed to onUnableToPlayAd comes back as the report's reason.
		assertEquals("gone", report("vg", null).getString("reason"));
	}

	@Test
	public void tapjoy() throws Exception {
		playsThrough("tj_video", "Tapjoy");
		assertEquals(NETWORK_VIEW_COMPLETE.getCode(), report("tj_video", "dismiss").getInt("code"));

		BBBTapjoy tj = network("tj_video", "Tapjoy");
		// A TJPlacement whose listener is the adapter, made only to be passed into its callbacks.
		TJPlacement content = new TJPlacement(BBBAds.getContext(), "tj_video", tj);
		// The TJError code 3 is reported as the string "3" under errorCode, next to
		// NETWORK_ERROR_CALLBACK.
		tj.onRequestFailure(content, new TJError(3, "no fill"));
		assertEquals(NETWORK_ERROR_CALLBACK.getCode(), code("tj_video"));
		assertEquals("3", report("tj_video", null).getString("errorCode"));
		tj.onRequestSuccess(content);	// with no content
		assertEquals(NETWORK_LOAD_FAILED.getCode(), code("tj_video"));
		tj.onContentDismiss(content);	// no video in it
		// A dismissal without onVideoStart reports no view code.
		assertFalse(report("tj_video", "dismiss").has("code"));
		// After onVideoStart, a dismissal with no completion reports NETWORK_VIEW_INCOMPLETE.
		tj.onVideoStart(content);
		tj.onContentDismiss(content);
		assertEquals(NETWORK_VIEW_INCOMPLETE.getCode(), code("tj_video"));

		// Content comes ready after onRequestSuccess; each show waits for it.
		int dismissed = TestGame.sent("adDidDismiss").size();
		// The dismissal count was taken just before, so each await below waits for exactly one
		// more dismissal.
		BBBMediator.showPlacement("tj_video", "", false, false);	// loads, then shows at once
		TestGame.await(() -> TestGame.sent("adDidDismiss").size() == dismissed + 1);
		tj.show("");	// nothing loaded: requests content to show on arrival
		TestGame.await(() -> TestGame.sent("adDidDismiss").size() == dismissed + 2);
	}

	@Test
	public void supersonic() throws Exception {
		loadFails("ss_r", NETWORK_UNKNOWN_AD_TYPE);
		// A list type goes to the offerwall, and with none available the load answers
		// NETWORK_LOAD_FAILED.
		loadFails("ss_l", NETWORK_LOAD_FAILED);	// no offerwall available
		playsThrough("ss_i", "Supersonic");
		assertFalse(report("ss_i", "dismiss").has("code"));
		playsThrough("ss_v", "Supersonic");
		assertEquals(NETWORK_VIEW_COMPLETE.getCode(), report("ss_v", "dismiss").getInt("code"));
		// logged counts IronSource log lines: SI for the interstitial and SV for the video, once
		// each.
		assertEquals(1, logged("IronSource", "showInterstitial SI"));	// each unit's own placement
		assertEquals(1, logged("IronSource", "showRewardedVideo SV"));

		BBBSupersonic interstitial = network("ss_i", "Supersonic"), video = network("ss_v", "Supersonic");
		interstitial.onInterstitialAdClicked();
		assertEquals("ss_i&Supersonic&", last("adWasClicked"));
		// The IronSource error code 509 is reported as the string "509".
		interstitial.onInterstitialAdShowFailed(new IronSourceError(509, "no ads"));
		assertEquals("509", report("ss_i", null).getString("errorCode"));
		video.onRewardedVideoAdOpened();
		video.onRewardedVideoAdClosed();	// closed before its end
		assertEquals(NETWORK_VIEW_INCOMPLETE.getCode(), code("ss_v"));
	}

	@Test
	public void facebookAds() throws Exception {
		loadFails("fb_x", NETWORK_MISSING_DATA);
		assertEquals("missing placement id", attempt("fb_x", "load").getString("reason"));
		loadFails("fb_v", NETWORK_UNKNOWN_AD_TYPE);
		BBBFacebookAds interstitial = network("fb_i", "FacebookAds"), rewarded = network("fb_r", "FacebookAds");
		// Called before fb_r has loaded or shown anything, and it still reports
		// NETWORK_VIEW_INCOMPLETE.
		rewarded.onRewardedVideoClosed();	// closed before its end
		assertEquals(NETWORK_VIEW_INCOMPLETE.getCode(), code("fb_r"));
		playsThrough("fb_i", "FacebookAds");
		assertFalse(report("fb_i", "dismiss").has("code"));
		playsThrough("fb_r", "FacebookAds");
		assertEquals(NETWORK_VIEW_COMPLETE.getCode(), report("fb_r", "dismiss").getInt("code"));
		// The InterstitialAd is built only as the callback argument.
		interstitial.onAdClicked(new InterstitialAd(BBBAds.getContext(), "FI"));
		assertEquals("fb_i&FacebookAds&", last("adWasClicked"));
		// The load is started but not awaited, so show runs before the ad is ready.
		BBBMediator.loadPlacement("fb_i", "");
		interstitial.show("");	// before its ad has loaded: the SDK refuses it
		// adDidFail carries placement and network with no trailing "&", unlike the adWasClicked
		// payload.
		assertEquals("fb_i&FacebookAds", last("adDidFail"));
	}

	@Test
	public void tapjoyExtrasReachTheAdapterAndTheSdk() {
		BBBMediator.completeAction("Tapjoy", "level_done");
		BBBMediator.getTapjoyPoints();
		// Nowhere is not a network here, so completeAction logs a failure in BBBMediator and sends
		// nothing to Tapjoy.
		BBBMediator.completeAction("Nowhere", "level_done");
		TestGame.await(() -> !TestGame.sent("sendTapjoyPoints").isEmpty());
		// Only the Tapjoy call sends points: one message, with the value 50.
		assertEquals(Arrays.asList("50"), TestGame.sent("sendTapjoyPoints"));	// the stand-in's balance
		assertEquals(1, logged("Tapjoy", "actionComplete level_done"));
		assertEquals(1, logged("BBBMediator", "failed to complete action"));

		// Each BBBTapjoyEvents call must log exactly one Tapjoy line, as listed below.
		BBBTapjoyEvents.trackEvent("start");
		BBBTapjoyEvents.trackEvent("buy", "7");
		BBBTapjoyEvents.trackPurchase("gems", 0.99);
		BBBTapjoyEvents.setUserLevel(5);
		BBBTapjoyEvents.enablePushNotifications(true);
		BBBTapjoyEvents.addUserTag("vip");
		BBBTapjoyEvents.removeUserTag("vip");
		// The logged forms show the mapping. trackEvent with two arguments fills name and p1 and
		// leaves category and p2 null. trackPurchase adds USD and a null campaign.
		// enablePushNotifications(true) becomes setPushNotificationDisabled false.
		for (String call : new String[] {"trackEvent start", "trackEvent category=null name=buy p1=7 p2=null",
				"trackPurchase gems 0.99 USD campaign=null", "setUserLevel 5", "setPushNotificationDisabled false",
				"addUserTag vip", "removeUserTag vip"}) {
			// The call string is the assertion message, so a failure names the missing call.
			assertEquals(call, 1, logged("Tapjoy", call));
		}
	}

	/** The load fails at once (or, for an SDK that answers later, once it answers) with this answer. */
	static void loadFails(String placement, BBBNetworkEvent answer) throws Exception {
		BBBMediator.loadPlacement(placement, "");
		// Waits for an adDidFail entry equal to the placement plus "&", for example "ss_l&", since
		// some SDKs answer after loadPlacement returns.
		TestGame.await(() -> TestGame.sent("adDidFail").contains(placement + "&"));
		// Checks the load attempt's code, not the code of whichever report came last.
		assertEquals(answer.getCode(), attempt(placement, "load").getInt("code"));
	}

	/** Loads and shows the placement as the game does; its network's stand-in plays the ad to its end. */
	static void playsThrough(String placement, String network) {
		// The payload that adDidLoad, adDidDismiss and adDidShow share, for example "vg&Vungle".
		String loaded = placement + "&" + network;
		BBBMediator.loadPlacement(placement, "");
		TestGame.await(() -> TestGame.sent("adDidLoad").contains(loaded));
		BBBMediator.showPlacement(placement, "", true, false);
		TestGame.await(() -> TestGame.sent("adDidDismiss").contains(loaded));
		// The last adDidShow must belong to this placement, so the dismissal followed this show.
		assertEquals(loaded, last("adDidShow"));
	}
}
