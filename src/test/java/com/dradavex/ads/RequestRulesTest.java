/*
 * The first test serves four NewsFlash ads from a local HttpServer that holds each answer until a
 * latch opens, so a second request is made while the first is still in flight. It then checks the
 * start and range selection, per-placement caching, and clear_cache against clear_all, while
 * recording each request that reaches the server. The second test opens the game with one deep
 * link and adds three more by new intents. It checks which links handleDeepLink forwards and in
 * what order.
 */
package com.dradavex.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.dradavex.TestGame;
import com.dradavex.newsflash.NativeAd;
import com.dradavex.newsflash.NativeAdManager;
import com.dradavex.newsflash.NewsFlash;
import com.dradavex.unitygame.MasterPlayerActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Rules of NewsFlash requests and of deep links. */
@RunWith(RobolectricTestRunner.class)
public class RequestRulesTest {
	@Test
	public void newsFlashLoadsItsRangeOneRequestAtATimeAndClearsOnRequest() throws Exception {
		TestGame.start(new Intent(Intent.ACTION_MAIN));
		BBBMediator.getMediationData("user-1", "", true);	// NewsFlash starts with the other networks
		TestGame.await(() -> !TestGame.sent("mediationSucceeded").isEmpty());
		Context app = RuntimeEnvironment.getApplication();
		// An empty file, with its NewsFlash folder created first, stands for the image that each
		// ad names.
		File image = new File(app.getFilesDir(), "NewsFlash/nf.png");	// already cached, so nothing downloads
		image.getParentFile().mkdirs();
		new FileOutputStream(image).close();

		// A local NewsFlash server with four ads (ids 10 to 13); it answers once the gate opens.
		List<String> asked = Collections.synchronizedList(new ArrayList<String>());
		CountDownLatch gate = new CountDownLatch(1);
		StringBuilder ads = new StringBuilder("[");
		for (int id = 10; id < 14; id++) {
			// Builds a JSON array of four ads with ids 10, 11, 12 and 13, all pointing at nf.png.
			ads.append(id > 10 ? "," : "").append("{\"title\":\"t\",\"body\":\"b\",\"image_url\":\"nf.png\",\"icon_url\":\"nf.png\","
					+ "\"advertiser_data\":{\"id\":" + id + "}}");
		}
		byte[] answer = ads.append("]").toString().getBytes(StandardCharsets.UTF_8);
		// Port 0 lets the system choose a free port, which is read back when the base URL is set.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/ad", exchange -> {
			// Records the first "&"-separated field of each request body, for example
			// "placement=nf_a", so that server hits can be counted and ordered.
			asked.add(new Scanner(exchange.getRequestBody()).useDelimiter("&").next());
			// Holds the answer for up to 10 seconds until the gate opens, keeping nf_a's request
			// open while nf_b is asked for.
			try { gate.await(10, TimeUnit.SECONDS); } catch (InterruptedException e) { }
			exchange.sendResponseHeaders(200, answer.length);
			try (OutputStream out = exchange.getResponseBody()) { out.write(answer); }
		});
		server.start();
		NewsFlash.setBaseURL("http://127.0.0.1:" + server.getAddress().getPort() + "/ad");
		try {
			// start=1 and range=2 select the second and third of the four ads, ids 11 and 12.
			NewsFlash.requestJsonData("nf_a", "load_images=true&start=1&range=2");
			NewsFlash.requestJsonData("nf_b", "load_images=true");	// ignored: nf_a is running
			gate.countDown();
			TestGame.await(() -> NewsFlash.isPlacementLoaded("nf_a"));
			assertEquals(Arrays.asList(11, 12), ids("nf_a"));

			NewsFlash.requestJsonData("nf_b", "load_images=true&start=9");	// past the end: the last ad
			TestGame.await(() -> NewsFlash.isPlacementLoaded("nf_b"));
			// start=9 is beyond the four ads and still yields one ad, id 13.
			assertEquals(Arrays.asList(13), ids("nf_b"));
			NewsFlash.requestJsonData("nf_a", "load_images=true");	// cached: the server is not asked
			// Two hits only: nf_b's first request was dropped, and the repeated nf_a request was
			// served from cache.
			assertEquals(Arrays.asList("placement=nf_a", "placement=nf_b"), asked);

			// clear_cache makes nf_a ask the server again; with no start or range it gets all four
			// ads, and nf_b keeps its own.
			NewsFlash.requestJsonData("nf_a", "clear_cache=true&load_images=true");
			TestGame.await(() -> NewsFlash.isPlacementLoaded("nf_a"));
			assertEquals(Arrays.asList(10, 11, 12, 13), ids("nf_a"));
			assertEquals(Arrays.asList(13), ids("nf_b"));
			NewsFlash.requestJsonData("nf_a", "clear_all=true&load_images=true");
			TestGame.await(() -> NewsFlash.isPlacementLoaded("nf_a"));
			// clear_all also drops other placements, so nf_b is gone.
			assertNull(NativeAdManager.getInstance().getNativeAdPlacement("nf_b"));
			// Four hits: the two earlier ones plus one each for clear_cache and clear_all.
			assertEquals(4, asked.size());
		} finally {
			server.stop(0);
			// The base URL is static, so it is put back for later tests.
			NewsFlash.setBaseURL("https://newsflash-api.example/prod/native/ad");
		}
	}

	@Test
	public void newestDeepLinkIsHandledFirstAndLinksWithoutBbbSchemeOrPathAreDropped() {
		ActivityController<MasterPlayerActivity> game = TestGame.start(
				new Intent(Intent.ACTION_VIEW, Uri.parse("bbbhome://open/first?x=1")));
		game.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("bbbhome://open/second")));
		game.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/open/web")));
		game.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("bbbhome://nopath")));
		// One call for each of the four intents, but only two messages come out.
		for (int i = 0; i < 4; i++) BBBDeepLink.handleDeepLink();
		// The newest link comes first, and query parameters become the params object. The https
		// link and the bbbhome link with no path send nothing.
		assertEquals(Arrays.asList("{\"action\":\"second\",\"params\":{}}", "{\"action\":\"first\",\"params\":{\"x\":\"1\"}}"),
				TestGame.sent("sendDeepLinkMsg"));
	}

	static List<Integer> ids(String placement) {
		List<Integer> ids = new ArrayList<Integer>();
		// Unique ids of the placement's ads, in their stored order; the placement must exist.
		for (NativeAd ad : NativeAdManager.getInstance().getNativeAdPlacement(placement).getNativeAds()) ids.add(ad.getUniqueId());
		return ids;
	}
}
