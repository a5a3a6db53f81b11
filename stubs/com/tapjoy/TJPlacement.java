// Stand-in for the Tapjoy SDK (com.tapjoy): one placement. Once Tapjoy is connected, requestContent
// answers onRequestSuccess with content available but not ready yet, then, with the content ready,
// onContentReady; before, onRequestFailure.
// showContent of ready content answers onContentShow, then onContentDismiss; a video placement (one
// whose name has "video" in it; the real SDK learns this from the placement's setup) plays its video
// in between (onVideoStart, onVideoComplete). The content is used up by its show. Callbacks are
// posted on the main looper.
package com.tapjoy;

import android.content.Context;
import android.util.Log;

public class TJPlacement
{
	private final String name;
	private final TJPlacementListener listener;
	private TJPlacementVideoListener videoListener;
	private boolean contentAvailable = false;
	private boolean contentReady = false;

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
		final boolean connected = Tapjoy.isConnected();
		Log.d(Tapjoy.TAG, "requestContent " + name + (connected ? ": content ready" : ": Tapjoy SDK is not connected"));
		if (listener != null)
		{
			Tapjoy.post(new Runnable() {
				public void run() {
					if (!connected)
					{
						listener.onRequestFailure(TJPlacement.this, new TJError(0, "Tapjoy SDK is not connected"));
						return;
					}
					contentAvailable = true;
					listener.onRequestSuccess(TJPlacement.this);
					contentReady = true;
					listener.onContentReady(TJPlacement.this);
				}
			});
		}
	}

	public boolean isContentReady()
	{
		return contentReady;
	}

	public boolean isContentAvailable()
	{
		return contentAvailable;
	}

	public void showContent()
	{
		if (!contentReady)
		{
			Log.w(Tapjoy.TAG, "showContent " + name + ": no content is ready, nothing shown");
			return;
		}
		Log.d(Tapjoy.TAG, "showContent " + name + ": shows to the end");
		contentAvailable = false;
		contentReady = false;
		Tapjoy.post(new Runnable() {
			public void run() {
				listener.onContentShow(TJPlacement.this);
				if (videoListener != null && name.contains("video"))
				{
					videoListener.onVideoStart(TJPlacement.this);
					videoListener.onVideoComplete(TJPlacement.this);
				}
				listener.onContentDismiss(TJPlacement.this);
			}
		});
	}
}
