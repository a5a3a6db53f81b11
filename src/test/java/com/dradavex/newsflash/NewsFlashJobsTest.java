/*
 * Runs NewsFlash end to end under Robolectric against a local NewsFlashServer. It covers loading a
 * placement's JSON, downloading its images through TestDownloads, serving the cache, and showing
 * or dismissing the native card. It also covers clicks that deep-link, open a link or play a
 * YouTube video, and the failure paths the delegate hears. Before each test the game has started,
 * its mediation data has arrived, storage is mounted and NewsFlash points at a fresh server, which
 * is stopped afterwards. Results are read mostly from the messages the game was sent, through
 * TestGame.sent.
 */
package com.dradavex.newsflash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.Surface;
import android.widget.ImageView;

import com.dradavex.HOME.R;
import com.dradavex.TestGame;
import com.dradavex.ads.BBBMediator;
import com.dradavex.ads.BBBNetworkEvent;
import com.dradavex.ads.BBBNewsFlash;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import newsflashserver.NewsFlashServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NewsFlashJobsTest {
	private Activity game;
	private NewsFlashServer server;

	@Before
	public void startGameAndServer() throws Exception {
		// get() gives the activity itself, on which the tests look up the card's views and started
		// intents.
		game = TestGame.start(new Intent(Intent.ACTION_MAIN)).get();
		// The first session's networks, NewsFlash among them, are created once mediation data is in.
		BBBMediator.getMediationData("user-1", "", true);
		// Waiting for mediationSucceeded makes sure the NewsFlash network exists before any test
		// loads through it.
		TestGame.await(() -> !TestGame.sent("mediationSucceeded").isEmpty());
		// Downloads are written to external storage, which Robolectric leaves unmounted, so this
		// must come before any load.
		TestDownloads.mountStorage();
		server = new NewsFlashServer();
		// Both the JSON requests and the image requests go to this test's own server.
		NewsFlash.setBaseURL(server.baseURL());
		NewsFlash.setAssetURL(server.assetURL());
	}

	@After
	public void stopServer() {
		// The next test's setup starts a new server, so each one is stopped here.
		server.stop();
	}

	@Test
	public void loadNewsFlashFetchesAdsAndImagesThenServesTheCache() throws Exception {
		load("news_card");
		assertEquals(Arrays.asList("news_card"), TestGame.sent("newsFlashJsonDataDownloaded"));
		assertEquals(Arrays.asList("news_card", "news_card"), TestGame.sent("newsFlashImageDataDownloaded"));
		assertEquals(Arrays.asList(), TestGame.sent("newsFlashJsonDataFailed"));
		// The load's news_data report is read back as JSON to check its event code.
		JSONObject report = TestGame.lastReport("news_report&news_data&");
		assertEquals(BBBNetworkEvent.NETWORK_LOAD.getCode(), report.getInt("code"));
		assertEquals(2, report.getJSONArray("attempted").length());
		JSONArray ads = new JSONObject(BBBNewsFlash.getNativePlacementJson("news_card")).getJSONArray("ad_list");
		assertEquals(2, ads.length());
		for (int i = 0; i < 2; i++) {
			assertEquals(i == 0 ? "Castle Sale" : "Dragon Update", ads.getJSONObject(i).getString("title"));
			assertTrue(new File(ads.getJSONObject(i).getString("main_path")).isFile());
			assertTrue(new File(ads.getJSONObject(i).getString("icon_path")).isFile());
		}
		// TestDownloads writes each download to its request's destination, which for this image
		// lies under the external downloads folder.
		assertTrue(new File(game.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "newsflash/tmp/news1.png").isFile());

		// A second load of the same placement is answered from the cache. One more image
		// completion arrives, no new JSON message is sent and nothing is queued for download.
		BBBNewsFlash.loadNewsFlash("news_card", "");
		TestGame.idle();
		assertEquals(2, TestGame.sent("imageDataDownloadComplete").size());
		assertEquals(1, TestGame.sent("newsFlashJsonDataDownloaded").size());
		assertTrue(TestDownloads.waiting().isEmpty());

		// Without the cached ads, a cached image is not fetched again when only its icon is missing.
		new File(game.getFilesDir(), "NewsFlash/news1_icon.png").delete();
		BBBNewsFlash.loadNewsFlash("news_card", "clear_cache=true");
		// The reload's JSON is fetched in the background, so the test waits until its download has
		// been enqueued.
		TestGame.await(() -> !TestDownloads.waiting().isEmpty());
		// Only one download is queued, the deleted icon.
		assertEquals(1, TestDownloads.waiting().size());
		TestDownloads.finishAll();
		assertTrue(new File(NewsFlash.getNativeAd("news_card", 0).getMainFilePath()).isFile());
		// The third completion belongs to the reload, and no image failure was reported along the
		// way.
		assertEquals(3, TestGame.sent("imageDataDownloadComplete").size());
		assertEquals(Arrays.asList(), TestGame.sent("newsFlashImageDataFailed"));
	}

	@Test
	public void unknownPlacementFailsTheLoad() throws Exception {
		// The server has nothing for this placement. The failure message has the form
		// "placement&reason", and a news_data report with the failed-load code names the
		// placement.
		BBBNewsFlash.loadNewsFlash("no_news", "");
		JSONObject report = TestGame.lastReport("news_report&news_data&");
		assertEquals(Arrays.asList("no_news&Response contained no data"), TestGame.sent("newsFlashJsonDataFailed"));
		assertEquals(BBBNetworkEvent.NETWORK_LOAD_FAILED.getCode(), report.getInt("code"));
		assertEquals("no_news", report.getString("placement"));
	}

	@Test
	public void mediationPlacementLoadsShowsAndDismissesTheCard() {
		// Through the mediator the placement loads on the NewsFlash network, and adDidLoad names
		// both as "placement&network".
		BBBMediator.loadPlacement("news_card", "");
		TestDownloads.finishAll();
		TestGame.await(() -> !TestGame.sent("adDidLoad").isEmpty());
		assertEquals(Arrays.asList("news_card&NewsFlash"), TestGame.sent("adDidLoad"));

		BBBMediator.showPlacement("news_card", "", true, false);
		TestGame.idle();
		// The card's root view exists only while it is shown. The close button removes it and
		// sends adDidDismiss.
		assertNotNull(game.findViewById(R.id.fullscreenview_portrait_native));
		assertEquals(Arrays.asList("news_card&NewsFlash"), TestGame.sent("adDidShow"));
		game.findViewById(R.id.fullscreenview_portrait_closeBtn).performClick();
		assertNull(game.findViewById(R.id.fullscreenview_portrait_native));
		assertEquals(Arrays.asList("news_card&NewsFlash"), TestGame.sent("adDidDismiss"));
	}

	@Test
	public void clickFollowsTheClickUrlOrPlaysTheVideo() {
		load("news_card");
		load("news_video");
		// Ad 101 of news_card is sent to the game as a deep-link message. Ad 102 opens its click
		// link with an ACTION_VIEW intent.
		BBBNewsFlash.reportNativeAdClick(101, "news_card");
		assertEquals(Arrays.asList("{\"action\":\"sale\",\"params\":{\"item\":\"castle\"}}"), TestGame.sent("sendDeepLinkMsg"));
		BBBNewsFlash.reportNativeAdClick(102, "news_card");
		Intent view = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://news.example.com/dragon-update", view.getDataString());

		// A video ad's click plays its video in the YouTube player; at the video's end the player goes and the card shows.
		BBBNewsFlash.reportNativeAdClick(201, "news_video");
		// The video plays asynchronously, so the test waits until its end brings up the card.
		TestGame.await(() -> game.findViewById(R.id.fullscreenview_portrait_native) != null);
		assertTrue(ShadowLog.getLogsForTag("YouTube").stream().anyMatch(log -> log.msg.equals("loadVideo trailer01")));
		// 777 is the view id the test looks for as the player's overlay. Null means it has been
		// taken away.
		assertNull(game.findViewById(777));
	}

	@Test
	public void videoFallsBackToTheCardWhenThePlayerCannotStartOrPlay() {
		load("news_video");
		// YouTubeWrapper plays NewsFlash.currentAd, so it is set directly here instead of through
		// a click.
		NewsFlash.currentAd = NewsFlash.getNativeAd("news_video", 0);
		YouTubeWrapper video = new YouTubeWrapper();
		video.playVideo();
		game.getFragmentManager().executePendingTransactions();	// the player attaches, as on the next frame
		video.onInitializationFailure(null, YouTubeInitializationResult.SERVICE_MISSING);	// before the player's own answer
		// The start failure falls back to the card, and the overlay is gone.
		assertNotNull(game.findViewById(R.id.fullscreenview_portrait_native));
		assertNull(game.findViewById(777));
		// The card is closed so that the second case's card check sees a card it opened itself.
		game.findViewById(R.id.fullscreenview_portrait_closeBtn).performClick();

		NewsFlash.currentAd = NewsFlash.getNativeAd("news_video", 0);
		video = new YouTubeWrapper();
		video.playVideo();
		game.getFragmentManager().executePendingTransactions();
		// An error after the player has started falls back to the card the same way.
		video.onError(YouTubePlayer.ErrorReason.NOT_PLAYABLE);
		assertNotNull(game.findViewById(R.id.fullscreenview_portrait_native));
		assertNull(game.findViewById(777));
	}

	@Test
	public void nativeCardShowsClosesClicksOrFails() throws Exception {
		// From here on, each delegate call is recorded in order.
		List<String> told = recordDelegate();
		File image = new File(game.getFilesDir(), "card.png");
		// A real PNG from the server's assets is copied in, so decoding yields a drawable for the
		// main image.
		Files.copy(new File("stubs/newsflashserver/assets/news1.png").toPath(), image.toPath());
		NativeAd ad = new NativeAd(7);
		ad.setMainFilePath(image.getPath());

		NewsFlash.showNativeCardForAd(ad);
		TestGame.idle();
		assertNotNull(((ImageView) game.findViewById(R.id.fullscreenview_portrait_mainImg)).getDrawable());
		game.findViewById(R.id.fullscreenview_portrait_closeBtn).performClick();
		assertNull(game.findViewById(R.id.fullscreenview_portrait_native));
		NewsFlash.showNativeCardForAd(ad);
		TestGame.idle();
		// The action button reports a click, then dismisses the card like the close button does.
		game.findViewById(R.id.fullscreenview_portrait_actionBtn).performClick();
		assertNull(game.findViewById(R.id.fullscreenview_portrait_native));

		ShadowBitmapFactory.setAllowInvalidImageData(false); // a missing file decodes to null, as on a device
		ad.setMainFilePath(new File(game.getFilesDir(), "missing.png").getPath());
		NewsFlash.showNativeCardForAd(ad);
		TestGame.idle();
		// The undecodable image shows no card, and the delegate hears onShowFailed with
		// NETWORK_EXCEPTION.
		assertNull(game.findViewById(R.id.fullscreenview_portrait_native));
		// There are six calls: show then close, show then click then close, then the failed show.
		assertEquals(Arrays.asList("onShowSucceeded NETWORK_SHOW", "onDismissed NATIVEAD_DISMISS", "onShowSucceeded NETWORK_SHOW",
				"onAdClicked NATIVEAD_CLICK", "onDismissed NATIVEAD_DISMISS", "onShowFailed NETWORK_EXCEPTION"), told);
	}

	@Test
	public void startAtTheAdCountGivesTheLastAdAndALaterRequestWithoutImagesLoadsNone() throws Exception {
		// A start of 2 equals the placement's two ads, yet the list holds the last ad instead of
		// none.
		BBBNewsFlash.loadNewsFlash("news_card", "start=2");
		TestDownloads.finishAll();
		TestGame.await(() -> !TestGame.sent("imageDataDownloadComplete").isEmpty());
		JSONArray ads = new JSONObject(BBBNewsFlash.getNativePlacementJson("news_card")).getJSONArray("ad_list");
		assertEquals(1, ads.length());
		assertEquals("Dragon Update", ads.getJSONObject(0).getString("title"));

		// requestJsonData fetches only the JSON. load then runs the image step and waits for its
		// completion.
		NewsFlash.requestJsonData("news_video", "");
		TestGame.await(() -> TestGame.sent("newsFlashJsonDataDownloaded").contains("news_video"));
		load("news_video");	// AsyncTasks run one at a time, so the first request has ended before this one's images
		// Each placement sends imageDataDownloadComplete once, in the order the loads finished.
		assertEquals(Arrays.asList("news_card", "news_video"), TestGame.sent("imageDataDownloadComplete"));
	}

	@Test
	public void imageWhoseNameHoldsAnEncodedSlashIsSavedInTheImageFolderAndAnAdWithoutImagesIsAdded() {
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("id", 301);
		// The image name holds %2F, an encoded slash.
		NativeAdManager.getInstance().createNativeAd("news_banner", "Banner", "", server.assetURL() + "banners%2Fnews1.png", "", "", data, "", "", "0", "0");
		TestDownloads.finishAll();
		// The saved file sits directly in files/NewsFlash under the part after the slash, not in a
		// banners subfolder.
		assertEquals(new File(game.getFilesDir(), "NewsFlash/news1.png").getPath(), NewsFlash.getNativeAd("news_banner", 0).getMainFilePath());
		// An ad without images has nothing to download and is added at once.
		NativeAdManager.getInstance().createNativeAd("news_text", "Text", "", "", "", "", data, "", "", "0", "0");
		assertNotNull(NewsFlash.getNativeAd("news_text", 0));
	}

	@Test
	public void cardLayoutFollowsTheShapeOfAReversedScreen() {
		ShadowDisplay display = shadowOf(game.getWindowManager().getDefaultDisplay());
		// 180 degrees keeps a portrait shape, so the portrait layout is chosen.
		display.setRotation(Surface.ROTATION_180);
		assertEquals("fullscreenview_portrait", NewsFlash.getLayout(null));
		// The +land qualifier makes the configuration landscape, and 270 degrees is the reversed
		// landscape rotation.
		RuntimeEnvironment.setQualifiers("+land");
		display.setRotation(Surface.ROTATION_270);
		assertEquals("fullscreenview_landscape", NewsFlash.getLayout(null));
	}

	@Test
	public void videoWithoutAnIdFailsAndLeavesThePlayerAlone() {
		List<String> told = recordDelegate();
		List<String> calls = new ArrayList<String>();
		// The proxy player records each method called on it. An empty list later proves the player
		// was never used.
		YouTubePlayer player = (YouTubePlayer) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {YouTubePlayer.class}, (proxy, method, args) -> {
					calls.add(method.getName());
					return null;
				});
		NativeAd ad = new NativeAd(9);
		// A watch address with only a time parameter carries no video id.
		ad.setVideoUrl("https://www.youtube.com/watch?t=5");
		NewsFlash.currentAd = ad;
		new YouTubeWrapper().onInitializationSuccess(null, player, false);
		NewsFlash.currentAd = null;
		new YouTubeWrapper().onInitializationSuccess(null, player, false);
		// A missing id gives NETWORK_MISSING_DATA, while a missing current ad gives
		// NETWORK_SHOW_FAILED.
		assertEquals(Arrays.asList("onShowFailed NETWORK_MISSING_DATA", "onShowFailed NETWORK_SHOW_FAILED"), told);
		assertEquals(Arrays.asList(), calls);
		// Shown in the player, the failure also takes the player's overlay away.
		NewsFlash.showVideoForAd(ad);
		TestGame.idle();
		assertNull(game.findViewById(777));
	}

	/** Sets a delegate that records each call as "method firstArgument". */
	private List<String> recordDelegate() {
		List<String> told = new ArrayList<String>();
		NewsFlash.setDelegate((NewsFlashDelegate) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {NewsFlashDelegate.class}, (proxy, method, args) -> told.add(method.getName() + " " + args[0])));
		return told;
	}

	/** Loads the placement as the game does, playing the device's part for its image downloads. */
	private static void load(String placement) {
		// This is the same call the game makes. It completes the queued downloads, then waits for
		// the completion message naming this placement.
		BBBNewsFlash.loadNewsFlash(placement, "");
		TestDownloads.finishAll();
		TestGame.await(() -> TestGame.sent("imageDataDownloadComplete").contains(placement));
	}

}
