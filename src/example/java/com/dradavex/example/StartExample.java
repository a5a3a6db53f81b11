package com.dradavex.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.dradavex.HOME.R;
import com.dradavex.TestGame;
import com.dradavex.ads.BBBDeepLink;
import com.dradavex.ads.BBBMediator;
import com.dradavex.ads.BBBNewsFlash;
import com.dradavex.bbbsocial.BBBNotifications;
import com.dradavex.newsflash.NewsFlash;
import com.dradavex.newsflash.TestDownloads;
import com.dradavex.unitygame.MasterPlayerActivity;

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

		BBBMediator.getMediationData("player-1", "level=3", true);
		TestGame.await(() -> !TestGame.sent("mediationSucceeded").isEmpty() || !TestGame.sent("mediationFailed").isEmpty());

		BBBMediator.loadPlacement("interstitial_main", "");
		TestGame.await(() -> !TestGame.sent("adDidLoad").isEmpty() || !TestGame.sent("adDidFail").isEmpty());
		BBBMediator.showPlacement("interstitial_main", "", true, false);
		TestGame.idle();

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
}
