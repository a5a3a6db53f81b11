// Stand-in for Amazon Device Messaging (com.amazon.device.messaging.ADM).
//
// How registration reaches the app here (no Amazon service, no network):
//  - startRegister() posts on the main looper: it issues an id (the stored one if this install already
//    has one, else a fresh random "amzn1.adm-registration.standin.<hex>"), stores it in the
//    SharedPreferences "ADMStandIn" of the application, then hands the app's handler an Intent
//    ACTION_REGISTRATION with EXTRA_REGISTRATION_ID = id, which its onHandleIntent turns into
//    onRegistered(id). getRegistrationId() answers null until that stored id exists.
//  - startUnregister() posts likewise: drops the stored id and hands the handler ACTION_REGISTRATION
//    with EXTRA_UNREGISTERED = old id, i.e. onUnregistered(oldId) (nothing if none was stored).
//  - The handler: the ADMMessageHandlerBase subclass named by the last ADMMessageReceiver constructed
//    (its constructor records it in ADM); if none was constructed yet, ADM looks through the app's
//    manifest receivers (PackageManager GET_RECEIVERS) for a class extending ADMMessageReceiver and
//    constructs it. The handler is then instantiated with its no-argument constructor, given the
//    application context as base context, and its onHandleIntent is called directly on the main thread
//    (no service is started, so the handler needs no <service> entry to be reached).
//  - Messages: a test (or the device) hands ACTION_RECEIVE with the message extras to the receiver's
//    onReceive(context, intent), which reaches the handler's onMessage(intent) the same way.
package com.amazon.device.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.UUID;

public class ADM
{
	/** Registration results: carries EXTRA_REGISTRATION_ID, EXTRA_UNREGISTERED or EXTRA_ERROR. */
	public static final String ACTION_REGISTRATION = "com.amazon.device.messaging.intent.REGISTRATION";
	/** A message for the app: its extras are the message's data (e.g. "message"). */
	public static final String ACTION_RECEIVE = "com.amazon.device.messaging.intent.RECEIVE";
	public static final String EXTRA_REGISTRATION_ID = "registration_id";
	public static final String EXTRA_UNREGISTERED = "unregistered";
	public static final String EXTRA_ERROR = "error";

	static final String LOG_TAG = "ADM";
	private static final String PREFS_NAME = "ADMStandIn";
	private static final String KEY_REGISTRATION_ID = "registration_id";

	/** Handler class of the last ADMMessageReceiver constructed. */
	static volatile Class<? extends ADMMessageHandlerBase> handlerClass;

	private final Context context;

	public ADM(Context context)
	{
		Context app = context.getApplicationContext();
		this.context = app != null ? app : context;
	}

	public String getRegistrationId()
	{
		return prefs().getString(KEY_REGISTRATION_ID, null);
	}

	public void startRegister()
	{
		Log.i(LOG_TAG, "startRegister");
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			public void run()
			{
				String id = getRegistrationId();
				if (id == null)
				{
					id = "amzn1.adm-registration.standin." + UUID.randomUUID().toString().replace("-", "");
					prefs().edit().putString(KEY_REGISTRATION_ID, id).commit();
				}
				Log.i(LOG_TAG, "registered: " + id);
				deliver(new Intent(ACTION_REGISTRATION).putExtra(EXTRA_REGISTRATION_ID, id));
			}
		});
	}

	public void startUnregister()
	{
		Log.i(LOG_TAG, "startUnregister");
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			public void run()
			{
				String id = getRegistrationId();
				if (id == null)
				{
					Log.i(LOG_TAG, "unregister: nothing registered");
					return;
				}
				prefs().edit().remove(KEY_REGISTRATION_ID).commit();
				Log.i(LOG_TAG, "unregistered: " + id);
				deliver(new Intent(ACTION_REGISTRATION).putExtra(EXTRA_UNREGISTERED, id));
			}
		});
	}

	private void deliver(Intent intent)
	{
		Class<? extends ADMMessageHandlerBase> handler = findHandlerClass();
		if (handler == null)
		{
			Log.e(LOG_TAG, "no ADMMessageReceiver constructed or in the manifest; " + intent.getAction() + " not delivered");
			return;
		}
		ADMMessageReceiver.handOver(context, handler, intent);
	}

	private Class<? extends ADMMessageHandlerBase> findHandlerClass()
	{
		if (handlerClass != null)
		{
			return handlerClass;
		}
		try
		{
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_RECEIVERS);
			if (info.receivers != null)
			{
				for (ActivityInfo receiver : info.receivers)
				{
					Class<?> c;
					try
					{
						c = Class.forName(receiver.name, false, ADM.class.getClassLoader());
					}
					catch (ClassNotFoundException e)
					{
						continue;
					}
					if (ADMMessageReceiver.class.isAssignableFrom(c))
					{
						// Its constructor records its handler class in handlerClass.
						c.getDeclaredConstructor().newInstance();
						return handlerClass;
					}
				}
			}
		}
		catch (Exception e)
		{
			Log.e(LOG_TAG, "looking for the ADMMessageReceiver in the manifest: " + e);
		}
		return null;
	}

	private SharedPreferences prefs()
	{
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
}
