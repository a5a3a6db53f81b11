/*
 * Static wrappers that log each call and pass it to the Tapjoy analytics calls; none checks
 * whether Tapjoy is connected.
 */
package com.dradavex.ads;

import android.util.Log;

import com.tapjoy.Tapjoy;

public class BBBTapjoyEvents {

    private static final String LOG_TAG = "BBBTapjoyEvents";

    public static void trackEvent(String Name) {
        Log.d(LOG_TAG, "trackEvent " + Name);
        Tapjoy.trackEvent(Name);
    }

    public static void trackEvent(String Name, String id) {
        Log.d(LOG_TAG, "trackEvent " + Name + " value: " + id);
        // Name and id go as the second and third arguments, with null for the first and last.
        Tapjoy.trackEvent(null, Name, id, null);
    }

    public static void trackPurchase(String productId, double price) {
        Log.d(LOG_TAG, "trackPurchase " + productId + " price: " + price);
        // The currency is always "USD", whatever price is passed.
        Tapjoy.trackPurchase(productId, "USD", price, null);
    }

    public static void setUserLevel(int userLevel) {
        Log.d(LOG_TAG, "setUserLevel " + userLevel);
        Tapjoy.setUserLevel(userLevel);
    }

    public static void enablePushNotifications(boolean enable) {
        Log.d(LOG_TAG, "enablePushNotifications " + enable);
        // The flag is inverted: enable true turns push notifications on by passing false.
        Tapjoy.setPushNotificationDisabled(!enable);
    }

    public static void addUserTag(String tag) {
        Log.d(LOG_TAG, "addUserTag " + tag);
        Tapjoy.addUserTag(tag);
    }

    public static void removeUserTag(String tag) {
        Log.d(LOG_TAG, "removeUserTag " + tag);
        Tapjoy.removeUserTag(tag);
    }
}
