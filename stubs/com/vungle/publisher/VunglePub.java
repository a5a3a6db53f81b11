// Stand-in for the Vungle SDK (com.vungle.publisher): the SDK singleton. init succeeds
// (VungleInitListener.onSuccess) and keeps the placements it was given, none playable yet. loadAd
// for one of those makes it playable: the registered event listeners hear
// onAdAvailabilityUpdate(placement, true) and isAdPlayable answers true; any other placement stays
// unplayable (availability false). playAd of a playable placement answers onAdStart, then
// onAdEnd(placement, true, false), and uses the ad up; of any other, onUnableToPlayAd. Callbacks are
// posted on the main looper.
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
	private final List<String> placements = new ArrayList<String>();
	private final List<String> playable = new ArrayList<String>();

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
		Log.d(TAG, "init appId=" + appId + " placements=" + Arrays.toString(placements) + ": init succeeds");
		this.placements.clear();
		this.placements.addAll(Arrays.asList(placements));
		playable.clear();
		if (initListener != null)
		{
			post(new Runnable() {
				public void run() {
					initListener.onSuccess();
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
		return playable.contains(placementReferenceId);
	}

	public void loadAd(final String placementReferenceId)
	{
		final boolean known = placements.contains(placementReferenceId);
		Log.d(TAG, "loadAd " + placementReferenceId + (known ? ": playable" : ": not a placement given to init, not available"));
		post(new Runnable() {
			public void run() {
				if (known && !playable.contains(placementReferenceId))
				{
					playable.add(placementReferenceId);
				}
				for (VungleAdEventListener l : new ArrayList<VungleAdEventListener>(listeners))
				{
					l.onAdAvailabilityUpdate(placementReferenceId, known);
				}
			}
		});
	}

	public void playAd(final String placementReferenceId, AdConfig adConfig)
	{
		final boolean plays = playable.remove(placementReferenceId);
		Log.d(TAG, "playAd " + placementReferenceId + (plays ? ": plays to the end" : ": ad not available"));
		post(new Runnable() {
			public void run() {
				List<VungleAdEventListener> all = new ArrayList<VungleAdEventListener>(listeners);
				for (VungleAdEventListener l : all)
				{
					if (plays)
					{
						l.onAdStart(placementReferenceId);
					}
					else
					{
						l.onUnableToPlayAd(placementReferenceId, "Ad not available for placement " + placementReferenceId);
					}
				}
				for (VungleAdEventListener l : all)
				{
					if (plays)
					{
						l.onAdEnd(placementReferenceId, true, false);
					}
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
