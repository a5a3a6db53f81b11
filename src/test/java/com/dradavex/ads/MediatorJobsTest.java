package com.dradavex.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.dradavex.TestGame;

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
	public void loadFailsOverAcrossEveryNetwork() throws Exception {
		BBBMediator.loadPlacement("interstitial_main", "");
		// NewsFlash fails on its request's thread, where adDidFail goes out just before the report.
		JSONObject report = TestGame.lastReport("ad_report&ad_data&");

		assertEquals("interstitial_main&", TestGame.sent("adDidFail").get(0));
		assertTrue(TestGame.sent("adDidLoad").isEmpty());
		assertEquals("load", report.getString("event"));
		assertEquals("interstitial_main", report.getString("placement"));
		JSONArray attempted = report.getJSONArray("attempted");
		String[] order = {"AdColony", "Vungle", "Supersonic", "FacebookAds", "Tapjoy", "NewsFlash"};
		assertEquals(order.length, attempted.length());
		for (int i = 0; i < order.length; i++) {
			assertEquals(order[i], attempted.getJSONObject(i).getString("network"));
		}
		assertEquals(BBBNetworkEvent.MEDIATION_ALL_NETWORKS_FAILED.getCode(), report.getInt("code"));
	}

	@Test
	public void showWithoutPreloadLoadsFirst() throws Exception {
		BBBMediator.showPlacement("rewarded_video", "", false, false);
		JSONObject report = TestGame.lastReport("ad_report&ad_data&");

		assertEquals("rewarded_video&", TestGame.sent("adDidFail").get(0));
		assertEquals("load", report.getString("event"));
		assertEquals(6, report.getJSONArray("attempted").length());
		assertTrue(TestGame.sent("adDidShow").isEmpty());
	}
}
