/*
 * Passes metrics events on to the game as reports through BBBAds.sendReport, logging each event
 * first; init keeps the application context rather than the given one.
 */
package com.dradavex.metrics;

import android.content.Context;
import android.util.Log;

import com.dradavex.ads.BBBAds;

/**
 * Hands metrics events to the game as reports (event&key&value through sendReport).
 */
public class BBBMetrics
{
    protected static final String APP_TAG = "BBBMetrics";

    private static Context _context = null;

    public static void init( Context context )
    {
        _context = context.getApplicationContext();
    }

    public static void logEvent( String eventId, String key, String value )
    {
        Log.d(APP_TAG, "logEvent(" + eventId + ", " + key + ", " + value + ")");
        BBBAds.sendReport(eventId, key, value);
    }
}
