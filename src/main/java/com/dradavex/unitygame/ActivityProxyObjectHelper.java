package com.dradavex.unitygame;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import com.dradavex.ads.BBBAds;
import com.dradavex.ads.BBBDeepLink;
import com.dradavex.ads.BBBMediator;
import com.dradavex.metrics.MetricsHooks;

/**
 * Hands the game activity's lifecycle callbacks on to the plug-in: ads, mediation, metrics and
 * deep links. Callbacks the plug-in has no receiver for do nothing.
 */
public class ActivityProxyObjectHelper
{
	private static final String LOG_TAG = "ActivityProxyHelper";
	private Activity _activity;

	public ActivityProxyObjectHelper( Activity activity )
	{
		_activity = activity;
	}

	public void onCreate( Bundle savedInstanceState )
	{
		Log.d( LOG_TAG, "onCreate" );
		// The Unity player here has no layout or GL surface to hand on.
		BBBAds.init( _activity, null, null );
		BBBMediator.onCreate();
		MetricsHooks.onCreate( savedInstanceState, _activity );
		// BBBMediator.onCreate has run BBBDeepLink.onCreate, so the launching link can be saved.
		BBBDeepLink.saveDeepLink( _activity.getIntent().getData() );
	}

	public void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		MetricsHooks.onActivityResult( requestCode, resultCode, data );
	}

	public void onNewIntent( Intent intent )
	{
		BBBDeepLink.saveDeepLink( intent.getData() );
		MetricsHooks.onNewIntent( intent );
	}

	public void onStart()
	{
		BBBMediator.onStart();
		MetricsHooks.onStart();
	}

	public void onStop()
	{
		BBBMediator.onStop();
		MetricsHooks.onStop();
	}

	public void onDestroy()
	{
		BBBMediator.onDestroy();
		MetricsHooks.onDestroy();
	}

	public void onRestart()
	{
	}

	public void onPause()
	{
		BBBMediator.onPause();
		MetricsHooks.onPause();
	}

	public void onResume()
	{
		BBBMediator.onResume();
		MetricsHooks.onResume();
	}

	public void onBackPressed()
	{
		BBBMediator.onBackPressed();
	}

	public void onSaveInstanceState( Bundle savedInstanceState )
	{
	}

	public void onRestoreInstanceState( Bundle savedInstanceState )
	{
	}

	public void onConfigurationChanged( Configuration newConfig )
	{
	}
}
