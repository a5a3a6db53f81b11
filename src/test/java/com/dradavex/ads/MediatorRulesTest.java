package com.dradavex.ads;

import static com.dradavex.ads.CachedMediation.logged;
import static com.dradavex.ads.CachedMediation.network;
import static com.dradavex.ads.CachedMediation.placement;
import static com.dradavex.ads.CachedMediation.report;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.dradavex.TestGame;
import com.dradavex.unitygame.MasterPlayerActivity;
import com.facebook.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mediationserver.MediationServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MediatorRulesTest {
	// Networks the stand-ins can't serve: a type the adapter refuses, missing data, a placement not given to Vungle's init.
	static final String[] PLACEMENTS = {
		placement("prio", "priority", "FacebookAds 10 interstitial", "Supersonic 30 reward", "AdColony 20 interstitial zone_id=z1"),
		placement("pct", "percent", "Vungle 98 video", "AdColony 1 video", "Supersonic 1 reward",
				"FacebookAds 0 reward placement_id=F1"),
		placement("late", "priority", "Supersonic 20 interstitial placement_id=S1", "FacebookAds 10 interstitial placement_id=F2")};

	@Test
	public void networksAreTriedByRankOrByPercentOfTheUntriedRanks() throws Exception {
		CachedMediation.start(PLACEMENTS);
		BBBMediator.loadPlacement("prio", "");
		assertEquals(Arrays.asList("Supersonic", "AdColony", "FacebookAds"), tried("prio"));

		// Once Vungle (98) has failed, the roll covers only the ranks left (1 + 1); rank 0 is never picked.
		BBBMediator.loadPlacement("pct", "");
		TestGame.await(() -> TestGame.sent("adDidFail").size() == 2);
		List<String> pct = tried("pct");
		assertEquals(3, pct.size());
		assertTrue(pct.containsAll(Arrays.asList("Vungle", "AdColony", "Supersonic")));
	}

	@Test
	public void successAfterTheLoadTimeoutIsKeptAndShowsOnce() throws Exception {
		CachedMediation.start(PLACEMENTS);
		BBBSupersonic supersonic = network("late", "Supersonic");

		BBBMediator.loadPlacement("late", "");
		// Supersonic's answer waits on the paused main looper, so the 7.5 s load timer (own thread) fires first
		// and moves on to FacebookAds, whose load is posted behind that answer.
		long end = System.currentTimeMillis() + 15000;
		while (!supersonic.loadAttempted && System.currentTimeMillis() < end) Thread.sleep(50);
		Thread.sleep(200);	// for the timer's move on to reach the main looper
		TestGame.idle();

		assertEquals(Arrays.asList("late&Supersonic"), TestGame.sent("adDidLoad"));	// FacebookAds' later load is only reported
		JSONObject load = report("late", "load");
		assertEquals("Supersonic", load.getString("network"));
		JSONArray attempted = load.getJSONArray("attempted");
		assertEquals(BBBNetworkEvent.MEDIATION_LOAD_TIMEOUT.getCode(), attempted.getJSONObject(0).getInt("code"));
		assertEquals(1, attempted.length());
		assertEquals("FacebookAds", TestGame.lastReport("ad_report&ad_data&").getString("network"));

		BBBMediator.showPlacement("late", "", true, false);
		TestGame.idle();
		assertEquals(Arrays.asList("late&Supersonic"), TestGame.sent("adDidShow"));
		BBBMediator.showPlacement("late", "", true, false);
		assertEquals(Arrays.asList("late&"), TestGame.sent("adDidFail"));
		assertEquals(BBBNetworkEvent.NETWORK_SHOW_WITHOUT_LOAD.getCode(), report("late", "show").getInt("code"));
	}

	@Test
	public void aLateFailureAfterTheTimeoutLeavesTheNextNetworksTimer() throws Exception {
		CachedMediation.start(PLACEMENTS);
		BBBSupersonic supersonic = network("late", "Supersonic");
		BBBMediator.loadPlacement("late", "");
		// Supersonic times out (as its timer would say) and FacebookAds loads; its answer waits on the
		// paused main looper, so it stays silent. Then Supersonic's own failure comes, late.
		BBBMediator.loadFailed(supersonic, BBBNetworkEvent.MEDIATION_LOAD_TIMEOUT, "");
		BBBMediator.loadFailed(supersonic, BBBNetworkEvent.NETWORK_LOAD_FAILED);
		long end = System.currentTimeMillis() + 10000;
		while (TestGame.sent("adDidFail").isEmpty() && System.currentTimeMillis() < end) Thread.sleep(50);
		assertEquals(Arrays.asList("late&"), TestGame.sent("adDidFail"));	// FacebookAds timed out too
		assertEquals(Arrays.asList("Supersonic", "Supersonic", "FacebookAds"), tried("late"));
	}

	@Test
	public void aLoadAskedForTwiceLeavesNoTimerToTimeTheLoadedNetworkOut() throws Exception {
		CachedMediation.start(PLACEMENTS);
		BBBMediator.loadPlacement("late", "");
		BBBMediator.loadPlacement("late", "");	// again before Supersonic's answer
		TestGame.idle();
		Thread.sleep(8000);	// past the 7.5 s load timeout
		TestGame.idle();
		assertEquals(BBBNetworkEvent.NETWORK_LOAD.getCode(), report("late", "latency").getInt("code"));
	}

	@Test
	public void callbacksOfAClearedOrReloadedMediationAreIgnored() throws Exception {
		CachedMediation.start(PLACEMENTS);
		BBBFacebookAds old = network("late", "FacebookAds");
		InterstitialAd ad = new InterstitialAd(BBBAds.getContext(), "F2");
		BBBMediator.clearMediationData();
		old.onAdLoaded(ad);
		BBBMediator.getMediationData("user-1", "", false);
		TestGame.await(() -> TestGame.sent("mediationSucceeded").size() == 2);
		old.onAdLoaded(ad);
		old.onInterstitialDisplayed(ad);
		assertTrue(TestGame.sent("adDidLoad").isEmpty());
		assertTrue(TestGame.sent("adDidShow").isEmpty());

		CachedMediation.<BBBFacebookAds>network("late", "FacebookAds").onAdLoaded(ad);
		assertEquals(Arrays.asList("late&FacebookAds"), TestGame.sent("adDidLoad"));
		// Nor does an old network's dismissal leave its data for the next one's report.
		BBBNetworkEvent.NATIVEAD_DISMISS.addData("id", "7");
		BBBMediator.dismissed(old, BBBNetworkEvent.NATIVEAD_DISMISS);
		BBBMediator.dismissed(network("late", "FacebookAds"), BBBNetworkEvent.NATIVEAD_DISMISS);
		assertFalse(report("late", "dismiss").has("id"));
	}

	@Test
	public void reportsCarryTheirShapeAndStayOpenAcrossStop() throws Exception {
		ActivityController<MasterPlayerActivity> game = CachedMediation.start(PLACEMENTS);
		BBBMediator.loadPlacement("prio", "");
		JSONObject prio = report("prio", "load");
		assertEquals("cache-med", prio.getString("mediationid"));
		assertEquals(BBBNetworkEvent.MEDIATION_ALL_NETWORKS_FAILED.getCode(), prio.getInt("code"));
		assertFalse(prio.has("tester"));

		// Keys the report uses itself are refused.
		for (String key : new String[] {"code", "name", "msg"}) BBBNetworkEvent.MEDIATION_ALL_NETWORKS_FAILED.addData(key, "x");
		BBBReporter.getReporter("ClarkKent").finalizeReport("none", "", null);	// no open report: nothing to send
		BBBMediator.loadPlacement("pct", "");	// Vungle answers through the main looper, so the report is open
		game.pause().stop();
		assertEquals(1, TestGame.sent("adDidFail").size());
		TestGame.await(() -> TestGame.sent("adDidFail").size() == 2);
		JSONObject pct = report("pct", "load");
		assertEquals("pct", pct.getString("placement"));
		assertEquals(BBBNetworkEvent.MEDIATION_ALL_NETWORKS_FAILED.getCode(), pct.getInt("code"));
		assertFalse(pct.has("name") || pct.has("msg"));
		assertEquals(3, pct.getJSONArray("attempted").length());
	}

	@Test
	public void eachAttemptAndReportCarriesOnlyTheDataOfItsOwnUse() throws Exception {
		CachedMediation.start(PLACEMENTS);
		BBBReporter reporter = BBBReporter.getReporter("ClarkKent");
		reporter.createReport("load", "x");
		BBBNetworkEvent.NETWORK_ERROR_CALLBACK.addData("errorCode", "1000");
		reporter.addAttemptedNetwork("x", "FacebookAds", BBBNetworkEvent.NETWORK_ERROR_CALLBACK);
		reporter.addAttemptedNetwork("x", "AdColony", BBBNetworkEvent.NETWORK_ERROR_CALLBACK);
		reporter.finalizeReport("x", "", BBBNetworkEvent.NETWORK_ERROR_CALLBACK);
		JSONObject report = report("x", "load");
		assertEquals("1000", report.getJSONArray("attempted").getJSONObject(0).getString("errorCode"));
		assertFalse(report.getJSONArray("attempted").getJSONObject(1).has("errorCode"));
		assertFalse(report.has("errorCode"));
	}

	@Test
	public void mediationDataComesFromTheServerThenItsCacheThenLocalSettings() throws Exception {
		MediationServer server = new MediationServer();
		BBBMediator.setBaseURL(server.baseURL());
		try {
			TestGame.start(new Intent(Intent.ACTION_MAIN));
			BBBMediator.getMediationData("user-1", "", true);
			TestGame.await(BBBAdTest::isActive);	// the answer's test_mode, handled after caching it
		} finally {
			server.stop();
		}
		assertEquals("server-mediation", BBBMediator.mediationID);
		// A new session, with the server gone, takes the answer the mediator cached.
		TestGame.start(new Intent(Intent.ACTION_MAIN));
		BBBMediator.getMediationData("user-1", "", true);
		TestGame.await(() -> TestGame.sent("mediationSucceeded").size() == 2);
		assertEquals("server-mediation", BBBMediator.mediationID);

		// A cache that breaks after its first placement leaves nothing of it behind.
		CachedMediation.cache(placement("half", "priority", "Tapjoy 1 interstitial"), "{\"placement\":\"broken\"}");
		BBBMediator.getMediationData("user-1", "", true);
		TestGame.await(() -> TestGame.sent("mediationSucceeded").size() == 3);
		assertEquals("local-mediation", BBBMediator.mediationID);
		assertFalse(BBBMediator.hasPlacement("half"));
		assertTrue(BBBMediator.hasPlacement("interstitial_main"));
		assertTrue(TestGame.sent("mediationFailed").isEmpty());
	}

	@Test
	public void firstInstallHoldsNetworksBackUntilTheReplay() {
		ActivityController<MasterPlayerActivity> game = TestGame.start(new Intent(Intent.ACTION_MAIN));
		assertEquals(0, logged("Vungle", "init appId"));
		assertEquals(1, logged("Tapjoy", "connect sdkKey"));

		BBBMediator.getMediationData("user-1", "", true);
		TestGame.await(() -> !TestGame.sent("mediationSucceeded").isEmpty());
		assertEquals(1, logged("Vungle", "init appId"));
		assertEquals(1, logged("Vungle", "onResume"));
		assertEquals(1, logged("Tapjoy", "connect sdkKey"));
		assertEquals(1, logged("Tapjoy", "onActivityStart"));

		// The next session is no first install: every network gets every event.
		game.pause().stop().destroy();
		Robolectric.buildActivity(MasterPlayerActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
		assertEquals(2, logged("Vungle", "init appId"));
		assertEquals(2, logged("Tapjoy", "connect sdkKey"));
	}

	static List<String> tried(String placement) throws Exception {
		JSONArray attempted = report(placement, "load").getJSONArray("attempted");
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < attempted.length(); i++) names.add(attempted.getJSONObject(i).getString("network"));
		return names;
	}
}
