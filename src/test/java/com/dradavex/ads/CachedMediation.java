package com.dradavex.ads;

import android.content.Context;
import android.content.Intent;

import com.dradavex.TestGame;
import com.dradavex.unitygame.MasterPlayerActivity;

import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the game with mediation data from the network cache (the server cannot be reached here)
 * and hands out the network objects the mediator made, so tests can answer as their SDK would.
 */
class CachedMediation {
	static final String KEYS = "\"networkkeys\":{\"networks\":[{\"name\":\"AdColony\",\"appID\":\"ac\"},"
			+ "{\"name\":\"Vungle\",\"appID\":\"vg\"},{\"name\":\"Tapjoy\",\"sdkKey\":\"TAPJOY_KEY\"},"
			+ "{\"name\":\"Supersonic\",\"appKey\":\"ss\"},{\"name\":\"FacebookAds\"}]}";

	/** A placement; each network is "Name rank adType [paramKey=value]". */
	static String placement(String name, String rankType, String... networks) {
		StringBuilder sb = new StringBuilder("{\"placement\":\"" + name + "\",\"type\":\"" + rankType + "\",\"networks\":[");
		for (int i = 0; i < networks.length; i++) {
			String[] f = networks[i].split(" ");
			sb.append(i > 0 ? "," : "").append("{\"name\":\"" + f[0] + "\",\"rank\":" + f[1] + ",\"type\":\"" + f[2] + "\"");
			if (f.length > 3) sb.append(",\"params\":{\"" + f[3].replace("=", "\":\"") + "\"}");
			sb.append('}');
		}
		return sb.append("]}").toString();
	}

	static void cache(String... placements) {
		Context app = RuntimeEnvironment.getApplication();
		String json = "{\"uaid\":\"cache-ua\",\"mediationid\":\"cache-med\",\"mediation\":["
				+ String.join(",", placements) + "]," + KEYS + "}";
		app.getSharedPreferences(app.getPackageName() + ".bbb.networkCache", Context.MODE_PRIVATE)
				.edit().putString("bbb.networkCache", json).commit();
	}

	static ActivityController<MasterPlayerActivity> start(String... placements) {
		cache(placements);
		ActivityController<MasterPlayerActivity> game = TestGame.start(new Intent(Intent.ACTION_MAIN));
		BBBMediator.getMediationData("user-1", "", true);
		TestGame.await(() -> !TestGame.sent("mediationSucceeded").isEmpty());
		return game;
	}

	/** The network the mediator made for the placement; nothing public hands these out. */
	@SuppressWarnings("unchecked")
	static <T extends BBBNetwork> T network(String placement, String name) throws Exception {
		Field all = BBBMediator.class.getDeclaredField("placements");
		all.setAccessible(true);
		for (Object p : (List<?>) all.get(null)) {
			Field networks = p.getClass().getField("networks");
			networks.setAccessible(true);
			for (BBBNetwork n : (List<BBBNetwork>) networks.get(p)) {
				if (n.placement.equals(placement) && n.name.equals(name)) return (T) n;
			}
		}
		throw new AssertionError("no " + name + " in " + placement);
	}

	/** The last ad report sent for the placement (any event when event is null). */
	static JSONObject report(String placement, String event) throws Exception {
		String head = "ad_report&ad_data&";
		List<String> reports = TestGame.sent("sendReport");
		for (int i = reports.size() - 1; i >= 0; i--) {
			if (!reports.get(i).startsWith(head)) continue;
			JSONObject r = new JSONObject(reports.get(i).substring(head.length()));
			if (r.getString("placement").equals(placement) && (event == null || event.equals(r.getString("event")))) return r;
		}
		throw new AssertionError("no report for " + placement);
	}

	/** The last network attempt in the placement's last report of that event. */
	static JSONObject attempt(String placement, String event) throws Exception {
		JSONArray a = report(placement, event).getJSONArray("attempted");
		return a.getJSONObject(a.length() - 1);
	}

	/** The code of the placement's last report. */
	static int code(String placement) throws Exception {
		return report(placement, null).getInt("code");
	}

	static int logged(String tag, String text) {
		int n = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) if (item.msg.startsWith(text)) n++;
		return n;
	}

	static String last(String method) {
		List<String> texts = TestGame.sent(method);
		return texts.isEmpty() ? null : texts.get(texts.size() - 1);
	}
}
