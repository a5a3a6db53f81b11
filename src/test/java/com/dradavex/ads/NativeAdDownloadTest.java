/*
 * Robolectric tests of native ads through the mediator. In the first, a Facebook native placement
 * downloads two images and reports a load only when both are done, and then serves its JSON, its
 * image bytes and impression and click reports. In the second, a NewsFlash load reports under the
 * placement that was loaded. Each test starts the game, mounts storage for downloads and waits for
 * the mediationSucceeded message before it loads anything.
 */
package com.dradavex.ads;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.dradavex.TestGame;
import com.dradavex.newsflash.NewsFlash;
import com.dradavex.newsflash.TestDownloads;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import newsflashserver.NewsFlashServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeAdDownloadTest {
	@Test
	public void facebookNativeAdLoadsOnceBothImagesAreDownloadedAndReportsBack() throws Exception {
		TestGame.start(new Intent(Intent.ACTION_MAIN));
		TestDownloads.mountStorage();
		BBBMediator.getMediationData("user-1", "", true);
		TestGame.await(() -> !TestGame.sent("mediationSucceeded").isEmpty());
		BBBMediator.loadPlacement("native_facebook", "");
		// Waits for two pending downloads, the main image and the icon, so that the test can
		// finish them one at a time.
		TestGame.await(() -> TestDownloads.waiting().size() == 2);
		List<Long> ids = TestDownloads.waiting();
		TestDownloads.finish(ids.get(0));
		// With one of the two downloads done, no adDidLoad may have been sent yet.
		assertTrue(TestGame.sent("adDidLoad").isEmpty());
		TestDownloads.finish(ids.get(1));
		// The adDidLoad payload is the placement and the network joined by "&".
		assertEquals(Arrays.asList("native_facebook&FacebookAds"), TestGame.sent("adDidLoad"));

		// The placement JSON holds an ad_list, and its first entry supplies the id that the report
		// calls below take.
		JSONObject ad = new JSONObject(BBBMediator.getNativePlacementJson("native_facebook")).getJSONArray("ad_list").getJSONObject(0);
		assertEquals("native_facebook", ad.getString("placement"));
		// The bytes handed out must equal the image files that image() reads.
		assertArrayEquals(image("cover.png"), BBBMediator.getNativeMainImgData("native_facebook"));
		assertArrayEquals(image("icon.png"), BBBMediator.getNativeIconImgData("native_facebook"));
		BBBMediator.reportNativeAdImpression(ad.getInt("id"), "native_facebook");
		BBBMediator.reportNativeAdClick(ad.getInt("id"), "native_facebook");
		// Lets the queued reports run before their log lines are counted.
		TestGame.idle();
		assertEquals(1, CachedMediation.logged("FacebookAds", "NativeAd impression logged"));
		assertEquals(1, CachedMediation.logged("FacebookAds", "NativeAd click logged"));

		// Images given as plain paths are local: the ad is published at once.
		BBBNativeAdManager.createNativeAd(CachedMediation.network("native_facebook", "FacebookAds"), "native_facebook",
				"t", "b", "/sdcard/main.png", "/sdcard/icon.png", "Go", new HashMap<String, Object>());
		// The ad made from local paths is read back as the first ad_list entry, with main_path
		// kept as given.
		ad = new JSONObject(BBBMediator.getNativePlacementJson("native_facebook")).getJSONArray("ad_list").getJSONObject(0);
		assertEquals("/sdcard/main.png", ad.getString("main_path"));
	}

	@Test
	public void newsFlashLoadsReportUnderTheirOwnPlacement() throws Exception {
		TestGame.start(new Intent(Intent.ACTION_MAIN));
		TestDownloads.mountStorage();
		BBBMediator.getMediationData("user-1", "", true);	// NewsFlash starts with the other networks
		TestGame.await(() -> !TestGame.sent("mediationSucceeded").isEmpty());
		// Points NewsFlash at a local server; the server is stopped in the finally block even when
		// an assertion fails.
		NewsFlashServer server = new NewsFlashServer();
		NewsFlash.setBaseURL(server.baseURL());
		NewsFlash.setAssetURL(server.assetURL());
		try {
			BBBNewsFlash.loadNewsFlash("news_card", "");
			BBBNewsFlash.loadNewsFlash("news_video", "");	// dropped by NewsFlash: news_card's load is running
			// Completes every pending download so that news_card's load can finish.
			TestDownloads.finishAll();
			// Reads the latest report sent under the news_report&news_data& prefix.
			JSONObject report = TestGame.lastReport("news_report&news_data&");
			assertEquals("news_card", report.getString("placement"));
			assertEquals(101, report.getJSONArray("attempted").getJSONObject(0).getInt("id"));	// its first ad's image
		} finally {
			server.stop();
		}
	}

	/**
	 * Reads a reference image from stubs/com/facebook/ads/images, the bytes that the downloaded
	 * images are compared against.
	 */
	private static byte[] image(String name) throws Exception {
		return Files.readAllBytes(new File("stubs/com/facebook/ads/images", name).toPath());
	}
}
