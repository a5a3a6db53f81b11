// Stand-in for the YouTube Android Player API (com.google.android.youtube.player.YouTubeInitializationResult):
// the result of a failed initialization. This device's player initialises (see YouTubePlayerFragment),
// so none is handed out here.
package com.google.android.youtube.player;

public enum YouTubeInitializationResult
{
	SERVICE_MISSING
}
