// Stand-in for the save-restoring helper that the host build ships (com.savegame.SavesRestoringPortable):
// here it restores nothing and only logs that it was called.
package com.savegame;

import android.app.Activity;
import android.util.Log;

public class SavesRestoringPortable
{
	public static void DoSmth(Activity activity)
	{
		Log.i("SavesRestoringPortable", "DoSmth(" + (activity == null ? "null" : activity.getClass().getName()) + "): nothing to restore");
	}
}
