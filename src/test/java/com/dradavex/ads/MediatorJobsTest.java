/*
 * Checks the mediator on the mediation data from local settings. Before each test,
 * startGameWithMediation resets the plug-in's statics through TestGame.start and waits for
 * mediationSucceeded. The tests then check the placements it knows, failover to the next network
 * on a load, and a show that has to load first.
 */
package com.dradavex.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.dradavex.TestGame;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediatorJobsTest {
	@Before
	public void startGameWithMediation() {
		TestGame.start(new Intent(Intent.ACTION_MAIN));
		// The mediation server cannot be reached here, so the data comes from res/raw/settings.
		BBBMediator.getMediationData("user-1", "", true);
		// The data arrives through background work, so the test polls with the main looper running
		// rather than asserting straight away.
		TestGame.await(() -> !TestGame.sent("mediationSucceeded").isEmpty());
	}

	@Test
	public void mediationDataComesFromLocalSettings() {
		assertTrue(BBBMediator.hasPlacement("interstitial_main"));
		assertTrue(BBBMediator.hasPlacement("rewarded_video"));
		assertEquals("local-mediation", BBBMediator.mediationID);
		assertTrue(TestGame.sent("mediationFailed").isEmpty());
	}

	@Test
	public void loadFailsOverToTheNextNetwork() throws Exception {
		BBBMediator.loadPlacement("interstitial_main", "");
		TestGame.await(() -> !TestGame.sent("adDidLoad").isEmpty());

		// Each adDidLoad text has the form placement&network.
		assertEquals(Arrays.asList("interstitial_main&Vungle"), TestGame.sent("adDidLoad"));
		JSONObject report = CachedMediation.report("interstitial_main", "load");
		assertEquals("Vungle", report.getString("network"));
		JSONArray attempted = report.getJSONArray("attempted");
		// The attempted list holds only the networks that failed before the one that loaded, so
		// here it holds AdColony alone, with the code for an ad type it does not take.
		assertEquals(1, attempted.length());	// AdColony takes no interstitials
		assertEquals("AdColony", attempted.getJSONObject(0).getString("network"));
		assertEquals(BBBNetworkEvent.NETWORK_UNKNOWN_AD_TYPE.getCode(), attempted.getJSONObject(0).getInt("code"));
	}

	@Test
	public void showWithoutPreloadLoadsFirst() throws Exception {
		// With the third argument false, no load has been done beforehand, so the mediator has to
		// load the placement before it can show it.
		BBBMediator.showPlacement("rewarded_video", "", false, false);
		TestGame.await(() -> !TestGame.sent("adDidDismiss").isEmpty());

		// Whichever network the percent roll picks loads, then shows its ad to the end.
		List<String> loaded = TestGame.sent("adDidLoad");
		// Exactly one network loads, and the same placement&network text comes back for show and
		// dismiss, so the ad shown and dismissed is the one that was loaded.
		assertEquals(1, loaded.size());
		assertEquals(loaded, TestGame.sent("adDidShow"));
		assertEquals(loaded, TestGame.sent("adDidDismiss"));
	}
}
