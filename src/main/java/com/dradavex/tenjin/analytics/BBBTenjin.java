package com.dradavex.tenjin.analytics;

import android.app.Activity;
import android.util.Log;

import com.dradavex.utils.ApplicationUtils;
import com.tenjin.android.TenjinSDK;

/**
 * Connects Tenjin with the API key from the manifest meta-data entry TenjinApiKey.
 */
public class BBBTenjin
{
    private static final String APP_TAG = "BBBTenjin";
    private static final String API_KEY_SETTING = "TenjinApiKey";

    public static void init( Activity activity )
    {
        String apiKey = ApplicationUtils.GetSetting(API_KEY_SETTING);
        Log.d(APP_TAG, "init()");
        TenjinSDK.getInstance(activity, apiKey).connect();
    }
}
