// Stand-in for Amazon Device Messaging (com.amazon.device.messaging.ADMMessageReceiver): a
// BroadcastReceiver that hands each intent it gets to the app's handler class. Instead of starting the
// handler as a service, it instantiates the handler (no-argument constructor), attaches the application
// context as its base context and calls its onHandleIntent directly. Its constructor also records the
// handler class in ADM, which is how ADM.startRegister/startUnregister reach the handler (see ADM).
package com.amazon.device.messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ADMMessageReceiver extends BroadcastReceiver
{
	private final Class<? extends ADMMessageHandlerBase> handlerClass;

	protected ADMMessageReceiver(Class<? extends ADMMessageHandlerBase> handlerClass)
	{
		this.handlerClass = handlerClass;
		ADM.handlerClass = handlerClass;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		handOver(context, handlerClass, intent);
	}

	static void handOver(Context context, Class<? extends ADMMessageHandlerBase> handlerClass, Intent intent)
	{
		Context app = context.getApplicationContext();
		if (app == null)
		{
			app = context;
		}
		Intent forHandler = new Intent(intent).setClass(app, handlerClass);
		ADMMessageHandlerBase handler;
		try
		{
			handler = handlerClass.getDeclaredConstructor().newInstance();
		}
		catch (Exception e)
		{
			Log.e(ADM.LOG_TAG, "cannot create " + handlerClass.getName() + ": " + e);
			return;
		}
		handler.handIntent(app, forHandler);
	}
}
