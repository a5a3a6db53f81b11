/*
 * Checks that starting and stopping the game activity reaches the ad mediator and the metrics
 * reports. Tapjoy's log shows the activity start and stop. It also checks that deep links from the
 * launch intent and from a later intent reach the game as JSON messages.
 */
package com.dradavex.unitygame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.dradavex.TestGame;
import com.dradavex.ads.BBBDeepLink;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MasterPlayerActivityTest {
	@Test
	public void startHandsLifecycleToMediatorAndMetrics() {
		ActivityController<MasterPlayerActivity> game = TestGame.start(new Intent(Intent.ACTION_MAIN));
		// Tapjoy is the network enabled on first install, so the mediator hands it the events.
		assertTrue(logged("Tapjoy", "onActivityStart"));
		List<String> reports = TestGame.sent("sendReport");
		// Starting sends the launch report first and the resume report second.
		assertTrue(reports.get(0).startsWith("game_launch&launch_time&"));
		assertTrue(reports.get(1).startsWith("game_resume&launch_time&"));

		// Pausing sends the third report, a game_pause with the launch time, and stopping reaches
		// Tapjoy's onActivityStop.
		game.pause().stop();
		assertTrue(TestGame.sent("sendReport").get(2).startsWith("game_pause&launch_time&"));
		assertTrue(logged("Tapjoy", "onActivityStop"));
	}

	@Test
	public void deepLinksFromLaunchAndNewIntentReachTheGame() {
		ActivityController<MasterPlayerActivity> game = TestGame.start(
				new Intent(Intent.ACTION_VIEW, Uri.parse("bbbhome://open/reward?coins=5")));
		// handleDeepLink is called after each intent to deliver it. Query parameters become string
		// values under params, so coins=5 becomes "coins":"5".
		BBBDeepLink.handleDeepLink();
		game.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("bbbhome://open/level?id=7&mode=hard")));
		BBBDeepLink.handleDeepLink();

		List<String> links = TestGame.sent("sendDeepLinkMsg");
		assertEquals("{\"action\":\"reward\",\"params\":{\"coins\":\"5\"}}", links.get(0));
		// The second link is checked with contains, because the order of its two parameters is not
		// fixed by this test.
		assertTrue(links.get(1).contains("\"action\":\"level\""));
		assertTrue(links.get(1).contains("\"id\":\"7\"") && links.get(1).contains("\"mode\":\"hard\""));
	}

	/**
	 * Scans Robolectric's captured log for the tag and matches any message containing the text.
	 */
	static boolean logged(String tag, String text) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			if (item.msg.contains(text)) return true;
		}
		return false;
	}
}
