// Stand-in for the Facebook Audience Network SDK (com.facebook.ads.NativeAd). With no network
// loadAd answers the listener with onError(ad, network error) on the main thread and the ad never
// loads, so its content getters (title, body, call to action, icon and cover image) answer null.
// getId() gives the id the SDK's impression and click broadcasts are keyed by.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.EnumSet;
import java.util.UUID;

public class NativeAd implements Ad
{
	private static final String TAG = "FacebookAds";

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

	private final String placementId;
	private final String id = UUID.randomUUID().toString();
	private AdListener listener = null;

	public NativeAd(Context context, String placementId)
	{
		this.placementId = placementId;
	}

	public void setAdListener(AdListener listener)
	{
		this.listener = listener;
	}

	public void loadAd(EnumSet<MediaCacheFlag> mediaCacheFlags)
	{
		Log.d(TAG, "NativeAd.loadAd " + placementId + " " + mediaCacheFlags + ": no network, load fails");
		final NativeAd ad = this;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				AdListener l = listener;
				if (l != null)
				{
					l.onError(ad, AdError.NETWORK_ERROR);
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
		return null;
	}

	public String getAdBody()
	{
		return null;
	}

	public String getAdCallToAction()
	{
		return null;
	}

	public Image getAdIcon()
	{
		return null;
	}

	public Image getAdCoverImage()
	{
		return null;
	}
}
