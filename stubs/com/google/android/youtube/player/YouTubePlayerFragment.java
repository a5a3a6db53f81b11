// Stand-in for the YouTube Android Player API (com.google.android.youtube.player.YouTubePlayerFragment):
// an android.app.Fragment with no view. Every initialize(...) is answered with
// onInitializationSuccess(this, player, false), posted on the main looper: once the fragment is
// attached to an activity (onAttach), or at once if it already is. The player's loadVideo(id) plays
// the video to its end, posted on the main looper: onLoading, onLoaded(id), onVideoStarted and
// onPlaying, then, at the video's end, onVideoEnded and onStopped (getCurrentTimeMillis() then
// gives the video's length). Nothing is fetched or drawn.
package com.google.android.youtube.player;

import android.app.Fragment;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class YouTubePlayerFragment extends Fragment implements YouTubePlayer.Provider
{
	private static final String LOG_TAG = "YouTube";
	private static final int VIDEO_LENGTH_MILLIS = 30000;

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
		post(new Runnable()
		{
			public void run()
			{
				Log.i(LOG_TAG, "onInitializationSuccess");
				listener.onInitializationSuccess(YouTubePlayerFragment.this, new Player(), false);
			}
		});
	}

	private static void post(Runnable r)
	{
		new Handler(Looper.getMainLooper()).post(r);
	}

	/** The player handed to onInitializationSuccess. */
	private static class Player implements YouTubePlayer
	{
		private PlayerStateChangeListener stateListener;
		private PlaybackEventListener playbackListener;
		private int positionMillis = 0;

		public void setPlayerStyle(PlayerStyle style)
		{
		}

		public void setFullscreen(boolean fullscreen)
		{
			Log.i(LOG_TAG, "setFullscreen " + fullscreen);
		}

		public void setPlayerStateChangeListener(PlayerStateChangeListener listener)
		{
			stateListener = listener;
		}

		public void setPlaybackEventListener(PlaybackEventListener listener)
		{
			playbackListener = listener;
		}

		public void addFullscreenControlFlag(int flag)
		{
		}

		public void loadVideo(final String videoId)
		{
			Log.i(LOG_TAG, "loadVideo " + videoId);
			positionMillis = 0;
			post(new Runnable()
			{
				public void run()
				{
					stateListener.onLoading();
					stateListener.onLoaded(videoId);
					stateListener.onVideoStarted();
					playbackListener.onPlaying();
					post(new Runnable()
					{
						public void run()
						{
							positionMillis = VIDEO_LENGTH_MILLIS;
							Log.i(LOG_TAG, "video " + videoId + " played to its end (" + positionMillis + " ms)");
							stateListener.onVideoEnded();
							playbackListener.onStopped();
						}
					});
				}
			});
		}

		public int getCurrentTimeMillis()
		{
			return positionMillis;
		}
	}
}
