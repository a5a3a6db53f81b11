package com.dradavex.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dradavex.HOME.R;
import com.dradavex.TestGame;
import com.dradavex.ads.BBBAdTest;
import com.dradavex.ads.BBBDeepLink;
import com.dradavex.ads.BBBMediator;
import com.dradavex.ads.BBBNewsFlash;
import com.dradavex.bbbsocial.BBBNotifications;
import com.dradavex.newsflash.NewsFlash;
import com.dradavex.newsflash.TestDownloads;
import com.dradavex.unitygame.MasterPlayerActivity;

import mediationserver.MediationServer;
import newsflashserver.NewsFlashServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: launches the game's activity from a deep link, as Android would, then plays the
 * game's part. Every message the plug-in sends the game shows in the output as
 * "I/UnityPlayer: UnityAdManager.method(text)".
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
	@Test
	public void playTheGame() throws Exception {
		ActivityController<MasterPlayerActivity> game = TestGame.start(
				new Intent(Intent.ACTION_VIEW, Uri.parse("bbbhome://open/reward?coins=5")));

		// The game takes the link it was launched with before it asks for mediation data, whose
		// first-install replay of onCreate starts the deep-link queue afresh.
		BBBDeepLink.handleDeepLink();

		// Mediation data from its server stand-in, which the mediator caches; its test_mode opens the
		// ad test overlay.
		MediationServer mediationServer = new MediationServer();
		BBBMediator.setBaseURL(mediationServer.baseURL());
		BBBMediator.getMediationData("player-1", "level=3", true);
		TestGame.await(() -> !TestGame.sent("mediationSucceeded").isEmpty() || !TestGame.sent("mediationFailed").isEmpty());
		TestGame.await(BBBAdTest::isActive);
		mediationServer.stop();

		BBBMediator.loadPlacement("interstitial_main", "");
		TestGame.await(() -> !TestGame.sent("adDidLoad").isEmpty() || !TestGame.sent("adDidFail").isEmpty());
		BBBMediator.showPlacement("interstitial_main", "", true, false);
		TestGame.idle();

		// A rewarded video (a priority placement in the server's data, Vungle first): loaded, shown and
		// played to its end, which the dismiss reports as a complete view.
		BBBMediator.loadPlacement("rewarded_video", "");
		TestGame.await(() -> BBBMediator.isPlacementLoaded("rewarded_video"));
		BBBMediator.showPlacement("rewarded_video", "", true, false);
		TestGame.await(() -> TestGame.sent("adDidDismiss").size() == 2);

		// Tapjoy extras: the player's points, and an action completed.
		BBBMediator.getTapjoyPoints();
		BBBMediator.completeAction("Tapjoy", "level_done");
		TestGame.await(() -> !TestGame.sent("sendTapjoyPoints").isEmpty());

		// A tester taps through the ad test overlay: a placement and its load, whose log shows on
		// the overlay, the network keys, a log level (1, the level the game runs at), then Close.
		tap(game, R.id.ad_test_show);
		tap(game, R.id.ad_test_placement_grid, 0);
		tap(game, R.id.ad_test_load);
		TextView log = game.get().findViewById(R.id.ad_text_log);
		TestGame.await(() -> log.getText().toString().contains("Load succeeded") || log.getText().toString().contains("All networks failed"));
		Log.i("StartExample", "Ad test overlay log:\n" + log.getText());
		tap(game, R.id.ad_test_back);
		tap(game, R.id.ad_test_show_keys);
		tap(game, R.id.ad_test_hide);
		tap(game, R.id.ad_test_logs);
		tap(game, R.id.ad_test_log_level_grid, 0);
		tap(game, R.id.ad_test_delete);

		// Notifications: the game starts them and schedules a local notification a minute ahead; it
		// then stops ticking (update) and Android fires the alarm, which posts the notification.
		BBBNotifications.DEBUG = true;
		BBBNotifications.init("Dradavex Home", "", true, false);
		BBBNotifications.scheduleLocalNotification("Your reward is waiting", System.currentTimeMillis() + 60000, "");
		BBBNotifications.lastTick_ -= 6000;
		shadowOf((AlarmManager) game.get().getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation.send();
		TestGame.idle();

		// NewsFlash, against its server stand-in: load a placement, with the device's part done for
		// each image download, then show the first ad's card and press its action button.
		NewsFlashServer newsServer = new NewsFlashServer();
		NewsFlash.setBaseURL(newsServer.baseURL());
		NewsFlash.setAssetURL(newsServer.assetURL());
		TestDownloads.mountStorage();
		BBBNewsFlash.loadNewsFlash("news_card", "");
		TestDownloads.finishAll();
		TestGame.await(() -> !TestGame.sent("imageDataDownloadComplete").isEmpty());
		NewsFlash.showNativeCardForAd(NewsFlash.getNativeAd("news_card", 0));
		TestGame.idle();
		game.get().findViewById(R.id.fullscreenview_portrait_actionBtn).performClick();
		TestGame.idle();
		// A video ad: the game reports its click, the YouTube player plays the video to its end, then the
		// ad's card shows, which the player closes.
		BBBNewsFlash.loadNewsFlash("news_video", "");
		TestDownloads.finishAll();
		TestGame.await(() -> TestGame.sent("imageDataDownloadComplete").contains("news_video"));
		BBBNewsFlash.reportNativeAdClick(201, "news_video");
		TestGame.await(() -> game.get().findViewById(R.id.fullscreenview_portrait_native) != null);
		game.get().findViewById(R.id.fullscreenview_portrait_closeBtn).performClick();
		TestGame.idle();
		newsServer.stop();

		// A network's native ad: Facebook's native placement loads, with the device's part done for
		// its two image downloads; the game takes the ad's JSON and images (the icon last, as it uses
		// the ad up) and reports the ad's impression and click, which reach the Facebook stand-in.
		BBBMediator.loadPlacement("native_facebook", "");
		TestDownloads.finishAll();
		TestGame.await(() -> TestGame.sent("adDidLoad").contains("native_facebook&FacebookAds"));
		String nativeJson = BBBMediator.getNativePlacementJson("native_facebook");
		System.out.println("native_facebook: " + nativeJson);
		System.out.println("main image: " + BBBMediator.getNativeMainImgData("native_facebook").length + " bytes, icon: "
				+ BBBMediator.getNativeIconImgData("native_facebook").length + " bytes");
		int nativeId = new JSONObject(nativeJson).getJSONArray("ad_list").getJSONObject(0).getInt("id");
		BBBMediator.reportNativeAdImpression(nativeId, "native_facebook");
		BBBMediator.reportNativeAdClick(nativeId, "native_facebook");
		TestGame.idle();

		game.pause().stop().destroy();
	}

	/** Taps the view with this id, or the button in that row of the grid with this id. */
	static void tap(ActivityController<MasterPlayerActivity> game, int id, int... row) {
		View view = game.get().findViewById(id);
		if (row.length > 0) view = ((ViewGroup) ((ViewGroup) view).getChildAt(row[0])).getChildAt(0);
		view.performClick();
		TestGame.idle();
	}
}
