// Stand-in for the Vungle SDK (com.vungle.publisher): the SDK singleton. With no network init
// fails (VungleInitListener.onFailure), no placement ever becomes playable: loadAd reports
// onAdAvailabilityUpdate(placement, false) to the registered event listeners, isAdPlayable
// answers false, and playAd reports onUnableToPlayAd.
package com.vungle.publisher;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VunglePub
{
	private static final String TAG = "Vungle";
	private static final VunglePub instance = new VunglePub();

	private final List<VungleAdEventListener> listeners = new ArrayList<VungleAdEventListener>();

	private VunglePub()
	{
	}

	public static VunglePub getInstance()
	{
		return instance;
	}

	private static void post(Runnable r)
	{
		new Handler(Looper.getMainLooper()).post(r);
	}

	public void init(Context context, String appId, String[] placements, final VungleInitListener initListener)
	{
		Log.d(TAG, "init appId=" + appId + " placements=" + Arrays.toString(placements) + ": no network, init fails");
		if (initListener != null)
		{
			post(new Runnable() {
				public void run() {
					initListener.onFailure(new Exception("Vungle init failed: no network connection"));
				}
			});
		}
	}

	public void addEventListeners(VungleAdEventListener... eventListeners)
	{
		for (VungleAdEventListener l : eventListeners)
		{
			if (l != null && !listeners.contains(l))
			{
				listeners.add(l);
			}
		}
	}

	public void removeEventListeners(VungleAdEventListener... eventListeners)
	{
		listeners.removeAll(Arrays.asList(eventListeners));
	}

	public void clearEventListeners()
	{
		listeners.clear();
	}

	public void clearAndSetEventListeners(VungleAdEventListener... eventListeners)
	{
		clearEventListeners();
		addEventListeners(eventListeners);
	}

	public boolean isAdPlayable(String placementReferenceId)
	{
		return false;
	}

	public void loadAd(final String placementReferenceId)
	{
		Log.d(TAG, "loadAd " + placementReferenceId + ": no network, not available");
		post(new Runnable() {
			public void run() {
				for (VungleAdEventListener l : new ArrayList<VungleAdEventListener>(listeners))
				{
					l.onAdAvailabilityUpdate(placementReferenceId, false);
				}
			}
		});
	}

	public void playAd(final String placementReferenceId, AdConfig adConfig)
	{
		Log.d(TAG, "playAd " + placementReferenceId + ": ad not available");
		post(new Runnable() {
			public void run() {
				for (VungleAdEventListener l : new ArrayList<VungleAdEventListener>(listeners))
				{
					l.onUnableToPlayAd(placementReferenceId, "Ad not available for placement " + placementReferenceId);
				}
			}
		});
	}

	public void onPause()
	{
		Log.d(TAG, "onPause");
	}

	public void onResume()
	{
		Log.d(TAG, "onResume");
	}
}
