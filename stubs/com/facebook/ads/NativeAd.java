// Stand-in for the Facebook Audience Network SDK (com.facebook.ads.NativeAd). loadAd fills the one
// native placement id this stand-in's account holds (FILLED_PLACEMENT_ID): the listener gets
// onAdLoaded on the main thread, and the ad then has a title, body, call to action, and a cover
// image and icon. Any other placement id answers onError with no fill.
// The images stand in for the SDK's image servers: when a loaded ad's images are first asked for,
// this stand-in itself starts an HTTP server on 127.0.0.1 at a free port that serves the
// placeholder PNGs in images/ beside it (GET /cover.png, /icon.png); the image URLs point at it.
// A loaded ad takes the impression and click local broadcasts keyed by getId()
// ("com.facebook.ads.native.impression:<id>" / "com.facebook.ads.native.click:<id>") and logs each,
// as the SDK records it.
package com.facebook.ads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.EnumSet;
import java.util.UUID;

public class NativeAd implements Ad
{
	private static final String TAG = "FacebookAds";
	private static final String FILLED_PLACEMENT_ID = "FB_NATIVE";
	private static final File IMAGES = new File("stubs/com/facebook/ads/images");
	private static HttpServer imageServer = null;

	public enum MediaCacheFlag
	{
		NONE
	}

	/** An image of a loaded native ad (its icon or cover). */
	public static class Image
	{
		private final String url;

		Image(String url)
		{
			this.url = url;
		}

		public String getUrl()
		{
			return url;
		}
	}

	private final Context context;
	private final String placementId;
	private final String id = UUID.randomUUID().toString();
	private AdListener listener = null;
	private boolean loaded = false;

	public NativeAd(Context context, String placementId)
	{
		this.context = context;
		this.placementId = placementId;
	}

	public void setAdListener(AdListener listener)
	{
		this.listener = listener;
	}

	public void loadAd(EnumSet<MediaCacheFlag> mediaCacheFlags)
	{
		final boolean fill = FILLED_PLACEMENT_ID.equals(placementId);
		Log.d(TAG, "NativeAd.loadAd " + placementId + " " + mediaCacheFlags + (fill ? ": filled" : ": no fill"));
		final NativeAd ad = this;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				AdListener l = listener;
				if (!fill)
				{
					if (l != null)
					{
						l.onError(ad, new AdError(1001, "No Fill"));
					}
					return;
				}
				loaded = true;
				IntentFilter filter = new IntentFilter("com.facebook.ads.native.impression:" + id);
				filter.addAction("com.facebook.ads.native.click:" + id);
				LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
					public void onReceive(Context c, Intent intent) {
						Log.i(TAG, "NativeAd " + (intent.getAction().startsWith("com.facebook.ads.native.click:") ? "click" : "impression") + " logged: " + placementId + " " + id);
					}
				}, filter);
				if (l != null)
				{
					l.onAdLoaded(ad);
				}
			}
		});
	}

	public String getId()
	{
		return id;
	}

	public String getAdTitle()
	{
		return loaded ? "Stand-in native ad" : null;
	}

	public String getAdBody()
	{
		return loaded ? "A placeholder ad from the Facebook stand-in." : null;
	}

	public String getAdCallToAction()
	{
		return loaded ? "Install Now" : null;
	}

	public Image getAdIcon()
	{
		return loaded ? new Image(imageURL() + "icon.png") : null;
	}

	public Image getAdCoverImage()
	{
		return loaded ? new Image(imageURL() + "cover.png") : null;
	}

	private static synchronized String imageURL()
	{
		if (imageServer == null)
		{
			try
			{
				imageServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			}
			catch (IOException e)
			{
				throw new RuntimeException(e);
			}
			imageServer.createContext("/", exchange -> {
				File image = new File(IMAGES, new File(exchange.getRequestURI().getPath()).getName());
				byte[] body = image.isFile() ? Files.readAllBytes(image.toPath()) : new byte[0];
				exchange.sendResponseHeaders(image.isFile() ? 200 : 404, body.length > 0 ? body.length : -1);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			});
			imageServer.start();
		}
		return "http://127.0.0.1:" + imageServer.getAddress().getPort() + "/";
	}
}
