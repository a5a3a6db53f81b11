// Stand-in for Amazon Device Messaging (com.amazon.device.messaging.development.ADMManifest): the
// manifest check passes without checking anything here.
package com.amazon.device.messaging.development;

import android.content.Context;
import android.util.Log;

public class ADMManifest
{
	public static void checkManifestAuthoredProperly(Context context)
	{
		Log.i("ADM", "checkManifestAuthoredProperly: not checked in this stand-in");
	}
}
