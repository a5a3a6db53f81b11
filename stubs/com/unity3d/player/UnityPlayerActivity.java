// Stand-in for the Unity player activity (com.unity3d.player.UnityPlayerActivity): a plain Activity.
// The real one hosts the Unity engine (layout, GL surface), which is not rebuilt here; this one only
// calls super.onCreate and makes itself UnityPlayer.currentActivity.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		UnityPlayer.currentActivity = this;
	}
}
