// Stand-in for Amazon Device Messaging (com.amazon.device.messaging.ADMMessageHandlerBase): an
// IntentService whose onHandleIntent dispatches ADM intents to the app's callbacks:
//   ADM.ACTION_REGISTRATION with ADM.EXTRA_ERROR          -> onRegistrationError(error)
//   ADM.ACTION_REGISTRATION with ADM.EXTRA_UNREGISTERED   -> onUnregistered(id)
//   ADM.ACTION_REGISTRATION with ADM.EXTRA_REGISTRATION_ID -> onRegistered(id)
//   ADM.ACTION_RECEIVE                                     -> onMessage(intent)
// Here ADMMessageReceiver calls onHandleIntent directly on the calling (main) thread; see ADM.
package com.amazon.device.messaging;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public abstract class ADMMessageHandlerBase extends IntentService
{
	public ADMMessageHandlerBase(String name)
	{
		super(name);
	}

	protected abstract void onRegistered(String registrationId);

	protected abstract void onUnregistered(String registrationId);

	protected abstract void onRegistrationError(String errorId);

	protected abstract void onMessage(Intent intent);

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String action = intent == null ? null : intent.getAction();
		if (ADM.ACTION_REGISTRATION.equals(action))
		{
			if (intent.hasExtra(ADM.EXTRA_ERROR))
			{
				onRegistrationError(intent.getStringExtra(ADM.EXTRA_ERROR));
			}
			else if (intent.hasExtra(ADM.EXTRA_UNREGISTERED))
			{
				onUnregistered(intent.getStringExtra(ADM.EXTRA_UNREGISTERED));
			}
			else
			{
				onRegistered(intent.getStringExtra(ADM.EXTRA_REGISTRATION_ID));
			}
		}
		else if (ADM.ACTION_RECEIVE.equals(action))
		{
			onMessage(intent);
		}
		else
		{
			Log.w(ADM.LOG_TAG, "ignored intent: " + intent);
		}
	}

	void handIntent(Context context, Intent intent)
	{
		if (getBaseContext() == null)
		{
			attachBaseContext(context);
		}
		onHandleIntent(intent);
	}
}
