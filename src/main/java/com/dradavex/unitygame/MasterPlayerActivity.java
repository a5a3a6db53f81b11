package com.dradavex.unitygame;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import com.savegame.SavesRestoringPortable;
import com.unity3d.player.UnityPlayerActivity;

/**
 * Forwards each lifecycle callback to ActivityProxyObjectHelper after the superclass has handled
 * it.
 */
public class MasterPlayerActivity extends UnityPlayerActivity 
{
	private ActivityProxyObjectHelper _proxyHelper;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
	    // Runs before super.onCreate, so before the Unity player is set up.
	    SavesRestoringPortable.DoSmth(this);
		super.onCreate(savedInstanceState);
		try
		{
			_proxyHelper = new ActivityProxyObjectHelper( this );
			_proxyHelper.onCreate( savedInstanceState );
		}
		catch( Exception e )
		{
			// A failed construction is only logged, which leaves _proxyHelper null.
			Log.i( "MasterActivity", "Failed to create proxyHelper: " + e.getMessage() );
		}
	}
	
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		super.onActivityResult(requestCode, resultCode, data);
		_proxyHelper.onActivityResult( requestCode, resultCode, data );
	}
	
	@Override
	protected void onNewIntent (Intent intent)
	{
		super.onNewIntent( intent );
		_proxyHelper.onNewIntent( intent );
	}
	
	@Override
	protected void onStart() 
	{
		super.onStart();
		_proxyHelper.onStart();
    }
	
	@Override
	protected void onStop() 
	{
		super.onStop();
		_proxyHelper.onStop();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		_proxyHelper.onDestroy();

	}
	
	@Override
	protected void onRestart() 
    {
		super.onRestart();
		_proxyHelper.onRestart();
	}

	@Override
	public void onPause() 
    {
    	super.onPause();
    	_proxyHelper.onPause();
	}
    
	@Override
	public void onResume() 
    {
    	super.onResume();
    	_proxyHelper.onResume();
	}
	
	@Override
	public void onBackPressed()
	{
	    super.onBackPressed();
	    _proxyHelper.onBackPressed();
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) 
	{
		// This is the one reversed order: the helper writes into the bundle before super saves it.
		_proxyHelper.onSaveInstanceState( savedInstanceState );
	    super.onSaveInstanceState(savedInstanceState);
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
	    super.onRestoreInstanceState(savedInstanceState);
	    _proxyHelper.onRestoreInstanceState( savedInstanceState );
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
	    super.onConfigurationChanged(newConfig);
	    _proxyHelper.onConfigurationChanged(newConfig);
	}
}
