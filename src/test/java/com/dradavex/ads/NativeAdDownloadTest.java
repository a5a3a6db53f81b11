package com.dradavex.ads;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.dradavex.TestGame;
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
	public void networkNativeAdIsHeldOnceBothImagesAreDownloaded() throws Exception {
		TestGame.start(new Intent(Intent.ACTION_MAIN));
		TestDownloads.mountStorage();
		BBBMediator.getMediationData("user-1", "", true);
		TestGame.await(() -> !TestGame.sent("mediationSucceeded").isEmpty());
		BBBNetwork facebook = CachedMediation.network("interstitial_main", "FacebookAds");
		NewsFlashServer server = new NewsFlashServer();
		try {
			BBBNativeAdManager.createNativeAd(facebook, "interstitial_main", "Sale", "Half price", server.assetURL() + "news1.png",
					server.assetURL() + "news1_icon.png", "Shop", new HashMap<String, Object>());
			List<Long> ids = TestDownloads.waiting();
			assertEquals(2, ids.size());
			TestDownloads.finish(ids.get(0));
			assertNull(BBBNativeAdManager.getInstance().getNativeAdPlacement("interstitial_main"));
			assertTrue(TestGame.sent("adDidLoad").isEmpty());
			TestDownloads.finish(ids.get(1));
			assertEquals(Arrays.asList("interstitial_main&FacebookAds"), TestGame.sent("adDidLoad"));
			assertArrayEquals(image("news1.png"), BBBMediator.getNativeMainImgData("interstitial_main"));
			assertArrayEquals(image("news1_icon.png"), BBBMediator.getNativeIconImgData("interstitial_main"));

			BBBNativeAdManager.createNativeAd(facebook, "interstitial_main", "Sale", "Half price", server.assetURL() + "missing.png",
					server.assetURL() + "news1_icon.png", "Shop", new HashMap<String, Object>());
			for (long id : TestDownloads.waiting()) TestDownloads.finish(id);
			JSONObject report = TestGame.lastReport("ad_report&ad_data&");
			assertEquals(BBBNetworkEvent.NATIVEAD_IMAGE_LOAD_FAILED.getCode(), report.getInt("code"));
			assertEquals("download manager status 16", report.getString("reason"));
			assertEquals(1, TestGame.sent("adDidLoad").size());
		} finally {
			server.stop();
		}
	}

	private static byte[] image(String name) throws Exception {
		return Files.readAllBytes(new File("stubs/newsflashserver/assets", name).toPath());
	}

}
