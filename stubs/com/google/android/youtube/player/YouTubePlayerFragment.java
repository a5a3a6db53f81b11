// Stand-in for the YouTube Android Player API (com.google.android.youtube.player.YouTubePlayerFragment):
// an android.app.Fragment with no view. There is no YouTube service on this device, so every
// initialize(...) is answered with onInitializationFailure(this, SERVICE_MISSING), posted on the main
// looper: once the fragment is attached to an activity (onAttach), or at once if it already is.
package com.google.android.youtube.player;

import android.app.Fragment;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class YouTubePlayerFragment extends Fragment implements YouTubePlayer.Provider
{
	private static final String LOG_TAG = "YouTube";

	private YouTubePlayer.OnInitializedListener pendingListener;

	public static YouTubePlayerFragment newInstance()
	{
		return new YouTubePlayerFragment();
	}

	public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener)
	{
		Log.i(LOG_TAG, "initialize: " + (isAdded() ? "attached, answering now" : "waiting for attach"));
		pendingListener = listener;
		if (isAdded())
		{
			answerPending();
		}
	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		answerPending();
	}

	private void answerPending()
	{
		final YouTubePlayer.OnInitializedListener listener = pendingListener;
		pendingListener = null;
		if (listener == null)
		{
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			public void run()
			{
				Log.i(LOG_TAG, "onInitializationFailure: " + YouTubeInitializationResult.SERVICE_MISSING);
				listener.onInitializationFailure(YouTubePlayerFragment.this, YouTubeInitializationResult.SERVICE_MISSING);
			}
		});
	}
}
