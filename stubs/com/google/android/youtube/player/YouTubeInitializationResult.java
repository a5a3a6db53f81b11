// Stand-in for the YouTube Android Player API (com.google.android.youtube.player.YouTubeInitializationResult):
// the one result this device gives, since no YouTube service is installed.
package com.google.android.youtube.player;

public enum YouTubeInitializationResult
{
	SERVICE_MISSING
}
