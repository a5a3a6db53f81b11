/*
 * Extends the Unity player activity and passes each lifecycle, intent, activity-result,
 * back-press, state and configuration callback on to an ActivityProxyObjectHelper. The helper is
 * built in onCreate and held in one field; every forward checks it for null first, so the activity
 * runs on without it. In all callbacks but one the base class acts first and the helper second; in
 * onSaveInstanceState the helper gets the bundle before super saves into it.
 */
package com.dradavex.unitygame;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import com.savegame.SavesRestoringPortable;
import com.unity3d.player.UnityPlayerActivity;

public class MasterPlayerActivity extends UnityPlayerActivity 
{
	private ActivityProxyObjectHelper _proxyHelper;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
	    // This runs before super.onCreate, so it comes ahead of the Unity player's own setup and
	    // ahead of the helper being built.
	    SavesRestoringPortable.DoSmth(this);
		super.onCreate(savedInstanceState);
		try
		{
			// The helper is given this activity and built only after super.onCreate has returned,
			// so it sees a created activity.
			_proxyHelper = new ActivityProxyObjectHelper( this );
			_proxyHelper.onCreate( savedInstanceState );
		}
		catch( Exception e )
		{
			// A failed construction is only logged, which leaves _proxyHelper null; the callbacks
			// below then skip it. A helper whose onCreate threw stays and keeps getting them.
			Log.i( "MasterActivity", "Failed to create proxyHelper: " + e.getMessage() );
		}
	}
	
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		super.onActivityResult(requestCode, resultCode, data);
		// The base class handles the result first; the helper then gets the same request code,
		// result code and intent.
		if( _proxyHelper != null ) _proxyHelper.onActivityResult( requestCode, resultCode, data );
	}
	
	@Override
	protected void onNewIntent (Intent intent)
	{
		super.onNewIntent( intent );
		if( _proxyHelper != null ) _proxyHelper.onNewIntent( intent );
	}
	
	@Override
	protected void onStart() 
	{
		super.onStart();
		if( _proxyHelper != null ) _proxyHelper.onStart();
    }
	
	@Override
	protected void onStop() 
	{
		super.onStop();
		if( _proxyHelper != null ) _proxyHelper.onStop();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if( _proxyHelper != null ) _proxyHelper.onDestroy();

	}
	
	@Override
	protected void onRestart() 
    {
		super.onRestart();
		if( _proxyHelper != null ) _proxyHelper.onRestart();
	}

	@Override
	public void onPause() 
    {
    	super.onPause();
    	if( _proxyHelper != null ) _proxyHelper.onPause();
	}
    
	@Override
	public void onResume() 
    {
    	super.onResume();
    	if( _proxyHelper != null ) _proxyHelper.onResume();
	}
	
	@Override
	public void onBackPressed()
	{
	    super.onBackPressed();
	    if( _proxyHelper != null ) _proxyHelper.onBackPressed();
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) 
	{
		// Here the helper writes into the bundle before the base class saves its state, the
		// reverse of the order used in the other callbacks.
		if( _proxyHelper != null ) _proxyHelper.onSaveInstanceState( savedInstanceState );
	    super.onSaveInstanceState(savedInstanceState);
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
	    super.onRestoreInstanceState(savedInstanceState);
	    if( _proxyHelper != null ) _proxyHelper.onRestoreInstanceState( savedInstanceState );
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
	    super.onConfigurationChanged(newConfig);
	    if( _proxyHelper != null ) _proxyHelper.onConfigurationChanged(newConfig);
	}
}
