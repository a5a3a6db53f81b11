package com.dradavex.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dradavex.TestGame;

import java.util.List;

import mediationserver.MediationServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AdTestOverlayTest {
	Activity game;

	@Test
	public void serverTestModeOpensTheOverlayWhichInspectsLoadsSetsLogLevelAndCloses() throws Exception {
		MediationServer server = new MediationServer();
		BBBMediator.setBaseURL(server.baseURL());
		// Choosing Level 2 in the overlay changes BBBLogger's level, so the old level is saved
		// here and restored in finally.
		int level = BBBLogger.getLevel();
		try {
			game = TestGame.start(new Intent(Intent.ACTION_MAIN)).get();
			BBBMediator.getMediationData("user-1", "", true);
			// The overlay opens only once the server's answer has been handled, so its buttons are
			// not there until this wait returns.
			TestGame.await(BBBAdTest::isActive);
			TestGame.idle();
			assertEquals("Logs", ((Button) view("ad_test_logs")).getText().toString());

			click("ad_test_show");
			LinearLayout grid = (LinearLayout) view("ad_test_placement_grid");
			// Four placement rows are expected, and the first row's button holds
			// interstitial_main.
			assertEquals(4, grid.getChildCount());
			Button placement = (Button) ((ViewGroup) grid.getChildAt(0)).getChildAt(0);
			assertEquals("interstitial_main", placement.getText().toString());
			placement.performClick();
			TestGame.idle();
			assertEquals("interstitial_main", ((TextView) view("ad_placement_title")).getText().toString());
			TextView log = (TextView) view("ad_text_log");
			String networks = "Networks = AdColony, Vungle, Supersonic, FacebookAds, Tapjoy, NewsFlash\n";
			// Choosing a placement starts the log with that placement's network list, in its
			// order.
			assertEquals(networks, log.getText().toString());

			click("ad_test_load");
			TestGame.await(() -> log.getText().toString().contains("Load succeeded"));
			// The load tries AdColony first, which fails, and then Vungle, which succeeds; each
			// outcome is appended as a Response line after the Requested line.
			assertEquals(networks + "Requested: Load placement\nResponse : Load failed on network = AdColony\n"
					+ "Response : Load succeeded on network = Vungle\n", log.getText().toString());
			// A load started from the overlay marks its ad_data report with tester set to true.
			assertTrue(TestGame.lastReport("ad_report&ad_data&").getBoolean("tester"));

			click("ad_test_back");
			click("ad_test_show_keys");
			List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("BBBAdTest");
			// The key dump is not shown on screen; it is read from the last log line under the
			// BBBAdTest tag.
			String keys = logs.get(logs.size() - 1).msg;
			assertTrue(keys.contains("Network = AdColony\nappID = ADCO-------P_ID\n"));
			assertFalse(keys.contains("ADCOLONY_APP_ID"));
			click("ad_test_hide");
			click("ad_test_logs");
			grid = (LinearLayout) view("ad_test_log_level_grid");
			assertEquals(4, grid.getChildCount());
			// Row 1 of the log level grid holds "Level 2". The level is asserted right after
			// performClick, with no idle, so the click sets it at once.
			Button two = (Button) ((ViewGroup) grid.getChildAt(1)).getChildAt(0);
			assertEquals("Level 2", two.getText().toString());
			two.performClick();
			assertEquals(2, BBBLogger.getLevel());

			// Delete closes the overlay: the overlay reports itself inactive and its views are
			// removed from the activity.
			click("ad_test_delete");
			assertFalse(BBBAdTest.isActive());
			assertNull(game.findViewById(id("ad_test_log_level_grid")));
		} finally {
			server.stop();
			BBBLogger.setLevel(level);
		}
	}

	@Test
	public void loadingIndicatorShowsUntilTheAdShows() {
		game = TestGame.start(new Intent(Intent.ACTION_MAIN)).get();
		BBBMediator.getMediationData("user-1", "", true);
		TestGame.await(() -> !TestGame.sent("mediationSucceeded").isEmpty());

		// With the fourth argument true, the show posts a loading indicator ahead of the networks'
		// loads.
		BBBMediator.showPlacement("interstitial_main", "", false, true);
		// Only the indicator's posted task: the networks' loads come after it.
		shadowOf(Looper.getMainLooper()).runOneTask();
		View bar = game.findViewById(R.id.progressBar);
		assertTrue(bar instanceof android.widget.ProgressBar);
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertTrue(TestGame.sent("adDidShow").isEmpty());
		// The indicator is hidden only after adDidShow is sent; the extra idle runs the posted
		// hide.
		TestGame.await(() -> !TestGame.sent("adDidShow").isEmpty());
		TestGame.idle();
		assertEquals(View.GONE, bar.getVisibility());
	}

	/**
	 * Resolves an id from its resource name in the game's package; getIdentifier gives 0 for a
	 * name it does not know.
	 */
	int id(String name) {
		return game.getResources().getIdentifier(name, "id", game.getPackageName());
	}

	View view(String name) {
		return game.findViewById(id(name));
	}

	void click(String name) {
		view(name).performClick();
		TestGame.idle();
	}
}
