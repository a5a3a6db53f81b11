// Stand-in for the Unity player (com.unity3d.player.UnityPlayer): the engine is not rebuilt here.
// UnitySendMessage only logs what the game would receive, with android.util.Log.i, tag "UnityPlayer",
// message exactly: gameObject + "." + method + "(" + text + ")"   e.g. UnityAdManager.adDidLoad({...})
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer
{
	private static final String LOG_TAG = "UnityPlayer";

	/** The game's activity; UnityPlayerActivity.onCreate sets it. */
	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObject, String method, String text)
	{
		Log.i(LOG_TAG, gameObject + "." + method + "(" + text + ")");
	}
}
