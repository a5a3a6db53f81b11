package com.dradavex.newsflash;

import android.net.Uri;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerFragment;

import org.json.JSONObject;

/**
 * Shows the current native ad's video in a full-screen YouTube fragment over the activity. On init
 * failure, player error or stop, it falls back to the ad's native card.
 */
public class YouTubeWrapper implements YouTubePlayer.OnInitializedListener, YouTubePlayer.PlaybackEventListener, YouTubePlayer.PlayerStateChangeListener {
	private static String LOG_TAG = "NewsFlash";
	private static final String YT_API_KEY = "YOUR_YOUTUBE_API_KEY";
	private FrameLayout adLayout;
	private YouTubePlayerFragment fragment;
	private JSONObject videoData;
	private YouTubePlayer player;
	
	public void playVideo(){
		// Detach a layout and player left by an earlier call so repeated calls do not stack overlays.
		removeOverlay();
		adLayout = new FrameLayout(NewsFlash.getActivity());
		FrameLayout.LayoutParams adLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		// The fragment transaction below uses this id as its container, so the id must be set
		// before the add.
		adLayout.setId(777);
		fragment = YouTubePlayerFragment.newInstance();
		fragment.initialize(YT_API_KEY, this);
		// commit() only schedules the transaction, so the layout added on the next line is in
		// place before the fragment attaches to it.
		NewsFlash.getActivity().getFragmentManager().beginTransaction().add(adLayout.getId(), fragment).commit();
		NewsFlash.getActivity().addContentView(adLayout, adLayoutParams);
	}

	@Override
	public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean wasRestored) {
		String videoId = null;
		try {
			NativeAd nativead = NewsFlash.currentAd;
			if(nativead != null){
				// The video id is the "v" query parameter of the ad's video URL.
				videoId = Uri.parse(nativead.getVideoUrl()).getQueryParameter("v");
				if(videoId == null){
					Log.e(LOG_TAG, "no video id found: " + videoData);
					JSONObject params = new JSONObject();
				    params.put("reason", "missing video id");
				    params.put("id", String.valueOf(nativead.getUniqueId()));
					removeOverlay();
					NewsFlash.delegate.onShowFailed("NETWORK_MISSING_DATA", params);
					return;
				}
			}
			else{
				Log.e(LOG_TAG, "nativead is null");
				JSONObject params = new JSONObject();
			    params.put("reason", "nativead is null");
				removeOverlay();
				NewsFlash.delegate.onShowFailed("NETWORK_SHOW_FAILED", params);
				return;
			}
			
			// if true then have already created a player, so just returning here
			if(wasRestored){
				return;
			}
			
		} catch (Exception e) {
			// Any exception above removes the overlay, reports NETWORK_EXCEPTION and returns before
			// the player is touched.
			Log.e(LOG_TAG, "couldn't find video url: " + videoData);
			JSONObject params = new JSONObject();
		    try {
				params.put("exception", e.getMessage());
			} catch (Exception e2) {
				Log.e(LOG_TAG, "error caught adding JSON to showFailed call in onInitializationSuccess: " + e2.getMessage());
			}
			removeOverlay();
			NewsFlash.delegate.onShowFailed("NETWORK_EXCEPTION", params);
			return;
		}
		
		player = youTubePlayer;
		player.setPlayerStyle(YouTubePlayer.PlayerStyle.CHROMELESS);
		player.setFullscreen(true);
		// Listeners are set before loadVideo so that events from this load reach this object.
		player.setPlayerStateChangeListener(this);
		player.setPlaybackEventListener(this);
		player.addFullscreenControlFlag(2);
		player.loadVideo(videoId);
	}
	
	@Override
	public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult error) {
		Log.e(LOG_TAG, "onInitializationFailure: " + error.toString());
		// Tear down only while the overlay is still attached. Otherwise there is nothing to
		// remove, and the delegate is told of the failure instead.
		if (removeOverlay()) {
			videoData = null;
			NewsFlash.showNativeCardForAd(NewsFlash.currentAd);
			NewsFlash.currentAd = null;
		}
		else {
			JSONObject params = new JSONObject();
		    try {
				params.put("errorCode", error);
				params.put("errorMsg", error.toString());
			} catch (Exception e2) {
				Log.e(LOG_TAG, "error caught adding JSON to showFailed call in onInitializationFailure: " + e2.getMessage());
			}
		    NewsFlash.delegate.onShowFailed("NETWORK_ERROR_CALLBACK", params);
		}
	}

	@Override
	public void onSeekTo(int millis) {
	}
	
	@Override
	public void onBuffering(boolean isBuffering) {
	}
	
	@Override
	public void onPlaying() {
	}
	
	@Override
	public void onPaused() {
	}
	
	@Override
	public void onStopped() {
		// A stop at position 0 comes before playback has advanced, so it is ignored and the
		// overlay stays up.
		if(player.getCurrentTimeMillis() == 0){
			// nothing to do while playback has not advanced
		}
		else {
			player.setFullscreen(false);
			if (removeOverlay()) {
				videoData = null;
				NewsFlash.showNativeCardForAd(NewsFlash.currentAd);
				NewsFlash.currentAd = null;
			}
			else {
				NewsFlash.delegate.onDismissed("NATIVEAD_DISMISS", null);
			}
		}
	}
	
	@Override
	public void onLoaded(String s) {
	}
	
	@Override
	public void onLoading() {
	}
	
	@Override
	public void onVideoEnded() {
	}
	
	@Override
	public void onAdStarted() {
	}
	
	@Override
	public void onVideoStarted() {
	}
	
	@Override
	public void onError(YouTubePlayer.ErrorReason errorReason) {
		Log.e(LOG_TAG, "onError: " + errorReason.toString());
		// As on an init failure, the overlay goes and the ad's card shows instead.
		if (removeOverlay()) {
			NewsFlash.showNativeCardForAd(NewsFlash.currentAd);
			NewsFlash.currentAd = null;
		}
	}

	// Removes the player and its overlay while the overlay is attached; returns whether it was.
	private boolean removeOverlay() {
		if (adLayout == null || adLayout.getParent() == null) {
			return false;
		}
		NewsFlash.getActivity().getFragmentManager().beginTransaction().remove(fragment).commit();
		((ViewGroup)adLayout.getParent()).removeView(adLayout);
		adLayout = null;
		return true;
	}
	

}
