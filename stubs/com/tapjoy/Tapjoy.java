// Stand-in for the Tapjoy SDK (com.tapjoy): the static entry point. connect succeeds: isConnected()
// turns true and the listener gets onConnectSuccess. Once connected, actionComplete is accepted and
// getCurrencyBalance answers the balance this stand-in holds, with its currency name; before, the
// balance request answers onGetCurrencyBalanceResponseFailure. Tracking calls only log. Callbacks
// are posted on the main looper.
package com.tapjoy;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Hashtable;

public class Tapjoy
{
	static final String TAG = "Tapjoy";

	private static final String CURRENCY = "Coins";
	/**
	 * The balance is fixed in this stub and answered on every connected request, whereas the real
	 * SDK fetches the user's balance from Tapjoy's servers.
	 */
	private static final int BALANCE = 50;

	private static boolean connected = false;

	static void post(Runnable r)
	{
		new Handler(Looper.getMainLooper()).post(r);
	}

	public static void connect(Context context, String sdkKey, Hashtable<String, ?> connectFlags, final TJConnectListener listener)
	{
		Log.d(TAG, "connect sdkKey=" + sdkKey + " flags=" + connectFlags + ": connects");
		// Always succeeds here without contacting any server and never calls onConnectFailure,
		// unlike the real SDK, whose connect can fail.
		post(new Runnable() {
			public void run() {
				connected = true;
				if (listener != null)
				{
					listener.onConnectSuccess();
				}
			}
		});
	}

	public static boolean isConnected()
	{
		return connected;
	}

	public static void setUserID(String userId)
	{
		Log.d(TAG, "setUserID " + userId);
	}

	public static void setGcmSender(String senderId)
	{
		Log.d(TAG, "setGcmSender " + senderId);
	}

	public static void actionComplete(String actionId)
	{
		Log.d(TAG, "actionComplete " + actionId);
	}

	public static void onActivityStart(Activity activity)
	{
		Log.d(TAG, "onActivityStart");
	}

	public static void onActivityStop(Activity activity)
	{
		Log.d(TAG, "onActivityStop");
	}

	public static void getCurrencyBalance(final TJGetCurrencyBalanceListener listener)
	{
		Log.d(TAG, "getCurrencyBalance: " + (connected ? BALANCE + " " + CURRENCY : "not connected"));
		final boolean answers = connected;
		if (listener != null)
		{
			post(new Runnable() {
				public void run() {
					if (answers)
					{
						listener.onGetCurrencyBalanceResponse(CURRENCY, BALANCE);
					}
					else
					{
						listener.onGetCurrencyBalanceResponseFailure("Tapjoy SDK is not connected");
					}
				}
			});
		}
	}

	/**
	 * Only logged here; the real SDK sends tracked events to Tapjoy.
	 */
	public static void trackEvent(String name)
	{
		Log.d(TAG, "trackEvent " + name);
	}

	public static void trackEvent(String category, String name, String parameter1, String parameter2)
	{
		Log.d(TAG, "trackEvent category=" + category + " name=" + name + " p1=" + parameter1 + " p2=" + parameter2);
	}

	public static void trackPurchase(String productId, String currencyCode, double price, String campaignId)
	{
		Log.d(TAG, "trackPurchase " + productId + " " + price + " " + currencyCode + " campaign=" + campaignId);
	}

	public static void setUserLevel(int userLevel)
	{
		Log.d(TAG, "setUserLevel " + userLevel);
	}

	public static void setPushNotificationDisabled(boolean disabled)
	{
		Log.d(TAG, "setPushNotificationDisabled " + disabled);
	}

	public static void addUserTag(String tag)
	{
		Log.d(TAG, "addUserTag " + tag);
	}

	public static void removeUserTag(String tag)
	{
		Log.d(TAG, "removeUserTag " + tag);
	}
}
