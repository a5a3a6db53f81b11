// Stand-in for the YouTube Android Player API (com.google.android.youtube.player.YouTubePlayer):
// only the members YouTubeWrapper uses. YouTubePlayerFragment hands out the one implementation.
package com.google.android.youtube.player;

public interface YouTubePlayer
{
	void setPlayerStyle(PlayerStyle style);

	void setFullscreen(boolean fullscreen);

	void setPlayerStateChangeListener(PlayerStateChangeListener listener);

	void setPlaybackEventListener(PlaybackEventListener listener);

	void addFullscreenControlFlag(int flag);

	void loadVideo(String videoId);

	int getCurrentTimeMillis();

	/** What hands out players; YouTubePlayerFragment is one. */
	interface Provider
	{
	}

	interface OnInitializedListener
	{
		void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

		void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
	}

	interface PlaybackEventListener
	{
		void onPlaying();

		void onPaused();

		void onStopped();

		void onBuffering(boolean isBuffering);

		void onSeekTo(int newPositionMillis);
	}

	interface PlayerStateChangeListener
	{
		void onLoading();

		void onLoaded(String videoId);

		void onAdStarted();

		void onVideoStarted();

		void onVideoEnded();

		void onError(ErrorReason reason);
	}

	enum PlayerStyle
	{
		CHROMELESS
	}

	/** Only its toString() is used by the caller. This player never reports an error; a test hands its one value to the caller. */
	enum ErrorReason
	{
		NOT_PLAYABLE
	}
}
