// Stand-in for the Tapjoy SDK (com.tapjoy): one placement. With no network a content request
// fails: the listener gets onRequestFailure with a TJError, and no content is ever ready or
// available, so showContent has nothing to show.
package com.tapjoy;

import android.content.Context;
import android.util.Log;

public class TJPlacement
{
	private final String name;
	private final TJPlacementListener listener;
	private TJPlacementVideoListener videoListener;

	public TJPlacement(Context context, String placementName, TJPlacementListener listener)
	{
		this.name = placementName;
		this.listener = listener;
	}

	public void setVideoListener(TJPlacementVideoListener videoListener)
	{
		this.videoListener = videoListener;
	}

	public String getName()
	{
		return name;
	}

	public void requestContent()
	{
		final String reason = Tapjoy.isConnected() ? "Network error: no connection" : "Tapjoy SDK is not connected";
		Log.d(Tapjoy.TAG, "requestContent " + name + ": " + reason);
		if (listener != null)
		{
			Tapjoy.post(new Runnable() {
				public void run() {
					listener.onRequestFailure(TJPlacement.this, new TJError(0, reason));
				}
			});
		}
	}

	public boolean isContentReady()
	{
		return false;
	}

	public boolean isContentAvailable()
	{
		return false;
	}

	public void showContent()
	{
		Log.w(Tapjoy.TAG, "showContent " + name + ": no content is ready, nothing shown");
	}
}
