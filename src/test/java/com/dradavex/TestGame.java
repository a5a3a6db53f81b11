package com.dradavex;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.dradavex.ads.BBBMediator;
import com.dradavex.newsflash.NativeAdManager;
import com.dradavex.unitygame.MasterPlayerActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays the game's part in tests: starts its activity and reads what the plug-in sent it.
 */
public class TestGame {
	/** Starts the game activity as Android would, after dropping what an earlier test left in the plug-in's statics. */
	public static ActivityController<MasterPlayerActivity> start(Intent intent) {
		BBBMediator.clearMediationData();
		BBBMediator.settings = null;
		BBBMediator.networkString = "";
		BBBMediator.isFirstSession = false;
		NativeAdManager.getInstance().clearAllNativeAds();
		ActivityController<MasterPlayerActivity> game = Robolectric.buildActivity(MasterPlayerActivity.class, intent).setup();
		idle();
		return game;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds (background work included), or fails after ten seconds. */
	public static void await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			idle();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
			try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
		}
	}

	/** Waits for a report the game gets under sendReport with this head (type&key&); returns the last one. */
	public static JSONObject lastReport(String head) throws JSONException {
		List<String> found = new ArrayList<String>();
		await(() -> {
			found.clear();
			for (String r : sent("sendReport")) if (r.startsWith(head)) found.add(r);
			return !found.isEmpty();
		});
		return new JSONObject(found.get(found.size() - 1).substring(head.length()));
	}

	/** The texts the plug-in sent the game under this method, oldest first. */
	public static List<String> sent(String method) {
		List<String> texts = new ArrayList<String>();
		String head = "UnityAdManager." + method + "(";
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
			if (item.msg.startsWith(head)) texts.add(item.msg.substring(head.length(), item.msg.length() - 1));
		}
		return texts;
	}
}
