package com.dradavex.ads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered in the manifest for DownloadManager.ACTION_DOWNLOAD_COMPLETE. Hands each finished
 * download to the mediator, which passes it on to every configured network's static onReceive.
 */
public class BBBDownloadReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		BBBMediator.onReceive(context, intent);
	}
}
