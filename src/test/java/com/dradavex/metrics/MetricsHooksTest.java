/*
 * Checks two things about the game activity's lifecycle hooks. Every lifecycle report from one
 * session carries the same launch time, in whole seconds. Starting the game also connects the
 * metrics SDK with the key read from the manifest.
 */
package com.dradavex.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.dradavex.TestGame;
import com.dradavex.unitygame.MasterPlayerActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MetricsHooksTest {
	@Test
	public void launchPauseAndResumeShareTheLaunchTimeInSeconds() {
		// Integer division truncates to whole seconds (12999 ms gives 12), matching the reported
		// value, so this is a lower bound for the launch time.
		long before = System.currentTimeMillis() / 1000L;
		ActivityController<MasterPlayerActivity> game = TestGame.start(new Intent(Intent.ACTION_MAIN));
		game.pause().resume();

		List<String> reports = TestGame.sent("sendReport");
		// Starting sends launch then resume, and pause().resume() appends a pause and a second
		// resume, so the first four reports follow this order.
		String[] events = {"game_launch", "game_resume", "game_pause", "game_resume"};
		// Each report reads "event&launch_time&seconds", so field 2 of the first report is the
		// launch time every later report must repeat.
		String launchTime = reports.get(0).split("&")[2];
		for (int i = 0; i < events.length; i++) {
			assertEquals(events[i] + "&launch_time&" + launchTime, reports.get(i));
		}
		long seconds = Long.parseLong(launchTime);
		assertTrue(seconds >= before && seconds <= System.currentTimeMillis() / 1000L);
	}

	@Test
	public void resumeConnectsTenjinWithTheManifestKey() {
		TestGame.start(new Intent(Intent.ACTION_MAIN));
		boolean connected = false;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TenjinSDK")) {
			// The |= keeps the flag true once any log line of that tag matches.
			connected |= item.msg.contains("connect apiKey=TENJIN_API_KEY_PLACEHOLDER");
		}
		assertTrue(connected);
	}
}
