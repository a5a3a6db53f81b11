/*
 * Acts as a static bridge that Unity calls to schedule, check and cancel local notifications, show
 * simple UI, and register the device for remote push. init captures the current Unity activity and
 * its system services. On Amazon builds it registers with ADM; otherwise it reuses a GCM
 * registration id cached in shared preferences, or re-registers in the background when the app
 * version changed or the id expired. Each local notification becomes a broadcast PendingIntent set
 * on AlarmManager and is also recorded in an in-memory list, which the duplicate check and cancel
 * methods scan. All state is static, and most methods expect init to have run, logging an error
 * when the activity is missing.
 */
package com.dradavex.bbbsocial;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.amazon.device.messaging.ADM;
import com.amazon.device.messaging.development.ADMManifest;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class BBBNotifications {

	/**
	 * Gates only the Log_ debug output; errors go through Log.e whatever this is set to.
	 */
	public static boolean DEBUG = false;
	private static final String APP_TAG = "BBBSocial-N";
	private static void Log_(String s) {
		if (DEBUG) {
			Log.d(APP_TAG, s);
		}
	}

	/**
	 * Keys inside the private preferences file named APP_TAG, which holds the cached registration
	 * between launches.
	 */
	private static final String PROPERTY_REG_ID = "BBBNotificationsRegistrationId";
	private static final String PROPERTY_APP_VERSION = "BBBNotificationsAppVersion";
	private static final String PROPERTY_SERVICE_ENABLED = "BBBNotificationsNotificationsEnabled";
	private static final String PROPERTY_ON_SERVER_EXPIRATION_TIME =
			"BBBNotificationsOnServerExpirationTimeMs";
	/**
	 * 1000 * 3600 * 24 * 7 = 604,800,000 ms (seven days), which still fits in int before widening
	 * to long.
	 */
	private static final long REGISTRATION_EXPIRY_TIME_MS = 1000 * 3600 * 24 * 7;

	/**
	 * init overwrites this; when false, the notification and registration methods do nothing.
	 */
	public static boolean enabled_ = true;

	/**
	 * An empty string means no registration id is known in this process.
	 */
	private static String mREGID = "";
	private static ADM adm;

	private static  int mAppVersion;
	private static  String packageName_;
	private static  String gameName_;
	/**
	 * Left empty, the GCM path in init and in the register/unregister methods is skipped on
	 * non-Amazon builds.
	 */
	private static  String SENDER_ID = "";

	private static  boolean isAmazon_ = false;

	private static AlarmManager alarmManager_;
	/**
	 * Holds only alarms scheduled through this process since init, and is created only when
	 * enabled. Entries leave it only through the cancel methods, not when an alarm fires.
	 */
	private static List<BBBNotificationInfo> notificationIntents_;
	private static Activity unityActivity_;
	private static NotificationManager notificationManager_;

	/**
	 * Wall-clock time in ms of the latest init or update while enabled.
	 */
	public static long lastTick_;
	public final static long TICK_EXPIRY_TIME_MS = 1000 * 5; // 5 seconds

	public static void init(final String gameName, final String senderId, boolean enabled, boolean isAmazon)
	{
		// Set first so that a disabled init still records the game name and activity but acquires
		// no services.
		enabled_ = enabled;

		gameName_ = gameName;
		Log_("init GameName:"+gameName_);

		// Must be non-null here; the getClass call below dereferences it.
		unityActivity_ = UnityPlayer.currentActivity;
		Log_("init ActivityName:"+unityActivity_.getClass().getName() );

		if (enabled_) {

			BBBNotificationHelper.init(gameName_);

			SENDER_ID = senderId;
			Log_("init SENDER_ID:"+SENDER_ID);

			packageName_ = unityActivity_.getApplicationContext().getPackageName();
			Log_("init PackageName:"+packageName_);

			isAmazon_ = isAmazon;
			Log_("init isAmazon:"+ (isAmazon_ ? "TRUE" : "FALSE"));

			notificationManager_ = (NotificationManager) unityActivity_
					.getSystemService(Context.NOTIFICATION_SERVICE);

			alarmManager_ = (AlarmManager) unityActivity_
					.getSystemService(Context.ALARM_SERVICE);

			notificationIntents_ = new ArrayList<BBBNotificationInfo>();

			// Amazon builds skip the cached-id checks and go straight to ADM registration.
			if (isAmazon_)
			{
				registerForRemoteNotifications();
			}
			else
			{
				if (!SENDER_ID.equals("")) {
					// Get saved version of app and regid
					try {
						PackageInfo packageInfo = unityActivity_.getPackageManager()
								.getPackageInfo(packageName_, 0);
						// Stored alongside the id so that installing a new versionCode forces a
						// fresh registration.
						mAppVersion = packageInfo.versionCode;
					} catch (PackageManager.NameNotFoundException e) {
						throw new RuntimeException("Could not get package name: " + e);
					}

					mSharedPrefs = unityActivity_.getSharedPreferences(
							APP_TAG, Context.MODE_PRIVATE);
					mGCM = GoogleCloudMessaging.getInstance(unityActivity_);

					// Defaults to true. The unregister task writes false, so after an unregister
					// init leaves mREGID empty and does not register again by itself.
					if (mSharedPrefs.getBoolean(PROPERTY_SERVICE_ENABLED, true)) {
						// get REGID
						String saved_REG_ID = mSharedPrefs.getString(PROPERTY_REG_ID, "");
						if (saved_REG_ID.length() == 0) {
							Log_("Registration not found.");
							mREGID = "";
							// Get new ID
							registerForRemoteNotifications();
						} else {
							int registeredVersion = mSharedPrefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
							// Missing values force re-registration: the version default MIN_VALUE
							// never matches a real versionCode, and the expiry default of -1 is
							// always in the past.
							long expirationTime = mSharedPrefs.getLong(PROPERTY_ON_SERVER_EXPIRATION_TIME, -1);
							if (registeredVersion != mAppVersion || System.currentTimeMillis() > expirationTime) {
								Log_("App version changed or registration expired.");
								mREGID = "";
								registerForRemoteNotifications();
							} else {
								Log_("Registration found.");
								mREGID = saved_REG_ID;
							}
						}
					}
				}
			}

			lastTick_ = System.currentTimeMillis();

		}
	}

	public static void update()
	{
		if (enabled_) {
			lastTick_ = System.currentTimeMillis();
		}
	}

	public static void scheduleLocalNotification(String dialog, long time, String sound)
	{
		if (enabled_) {

			if (unityActivity_ == null) {
				Log.e(APP_TAG, "ERROR; Did you initilize?");
			} else {
				// Notification ID derived from the trigger time and dialog
				long epochsec = (time / 1000) - 1443009600; // Subtracting Sep 23 2015
				while (epochsec > Integer.MAX_VALUE)
					epochsec -= Integer.MAX_VALUE;
				final int NotificationID = (int) epochsec * 31 + dialog.hashCode();

				Log_("scheduleLocalNotification: " + NotificationID + " : " + dialog + " @ " + (new Date(time)).toString());

				Intent i = new Intent(unityActivity_, BBBNotificationReceiver.class);
				i.putExtra(BBBNotificationReceiver.NOTI, dialog);
				i.putExtra(BBBNotificationReceiver.NOTI_ID, NotificationID);
				i.putExtra(BBBNotificationReceiver.NOTI_SOUND, sound);

				// The request code keeps PendingIntents for different IDs apart. The same text in
				// the same second reuses one PendingIntent, and FLAG_UPDATE_CURRENT refreshes its
				// extras, so the new alarm replaces the old one.
				PendingIntent pi = PendingIntent.getBroadcast(unityActivity_, NotificationID,
						i, PendingIntent.FLAG_UPDATE_CURRENT);

				// Recorded so that the duplicate check and the cancel methods can find the
				// PendingIntent later.
				notificationIntents_.add(new BBBNotificationInfo(dialog, time, pi));

				// From KitKat on, plain set() may be deferred or batched, so setExact is used to
				// fire at the requested time.
				if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
					alarmManager_.setExact(AlarmManager.RTC_WAKEUP, time, pi);
				}else{
					alarmManager_.set(AlarmManager.RTC_WAKEUP, time, pi);
				}
			}
		}
	}

	/**
	 * Compares the difference in ms against ±timeWindow as floats. Example: stored 10000, query
	 * 10500, window 1000 gives dif -500, which counts as a duplicate. The result is false when
	 * disabled, uninitialized or after an exception.
	 */
	public static boolean hasDuplicateLocalNotification(String dialog, long time, float timeWindow)
	{
		boolean ret = false;

		if (enabled_) {
		if (unityActivity_ == null) {
			Log.e(APP_TAG, "ERROR; Did you initilize?");
		} else {
			try {
				// Returns on the first entry with equal text inside the window.
				for (BBBNotificationInfo notification : notificationIntents_) {
					if (notification.dialog.equals(dialog)) {
						long dif = notification.time - time;
						if (-timeWindow <= dif && dif <= timeWindow) {
							Log_("hasDuplicateLocalNotification: TRUE " + dialog);
							return true;
						}

					}
				}
			} catch (Exception e) {
				Log.e(APP_TAG, "hasDuplicateLocalNotification: " + dialog + " e:" + e.toString());
			}

			Log_("hasDuplicateLocalNotification: FALSE " + dialog);
		}}

		return ret;
	}

	/**
	 * Removes notifications already posted in the status bar; pending alarms remain scheduled.
	 */
	public static void clearAllRecievedLocalNotifications()
	{
		if (enabled_) {

			Log_("clearAllRecievedLocalNotifications");

			if (unityActivity_ == null) {
				Log.e(APP_TAG, "ERROR; Did you initilize?");
			} else {
				notificationManager_.cancelAll();
			}

		}
	}

	/**
	 * Cancels every recorded alarm and empties the list through the iterator so removal during the
	 * loop is allowed.
	 */
	public static void cancelAllFutureLocalNotifications()
	{
		if (enabled_) {

			Log_("cancelAllFutureLocalNotifications");

			if (unityActivity_ == null) {
				Log.e(APP_TAG, "ERROR; Did you initilize?");
			} else {
				try {
					for (Iterator<BBBNotificationInfo> it = notificationIntents_.iterator(); it.hasNext();) {
						BBBNotificationInfo notification = it.next();
						alarmManager_.cancel(notification.intent);
						it.remove();
					}
				} catch (Exception e) {
					Log.e(APP_TAG, "cancelFutureLocalNotification: " + e.toString());
				}
			}

		}
	}

	/**
	 * Cancels and removes every entry whose text matches exactly.
	 */
	public static void cancelFutureLocalNotification(String dialog)
	{
		if (enabled_) {

			Log_("cancelFutureLocalNotification: " + dialog);

			if (unityActivity_ == null) {
				Log.e(APP_TAG, "ERROR; Did you initilize?");
			} else {
				try {
					for (Iterator<BBBNotificationInfo> it = notificationIntents_.iterator(); it.hasNext();) {
						BBBNotificationInfo notification = it.next();
						if (notification.dialog.compareTo(dialog) == 0) {
							alarmManager_.cancel(notification.intent);
							it.remove();
						}
					}
				} catch (Exception e) {
					Log.e(APP_TAG, "cancelFutureLocalNotification: " + e.toString());
				}
			}

		}
	}

	/**
	 * Matches on time only, for any text, using the same ±timeWindow test as the duplicate check.
	 */
	public static void cancelFutureLocalNotification(long time, float timeWindow)
	{
		if (enabled_) {

			Log_("cancelFutureLocalNotification: ");

			if (unityActivity_ == null) {
				Log.e(APP_TAG, "ERROR; Did you initilize?");
			} else {
				try {
					for (Iterator<BBBNotificationInfo> it = notificationIntents_.iterator(); it.hasNext();) {
						BBBNotificationInfo notification = it.next();
						long dif = notification.time - time;
						if (-timeWindow <= dif && dif <= timeWindow) {
							alarmManager_.cancel(notification.intent);
							it.remove();
						}

					}
				} catch (Exception e) {
					Log.e(APP_TAG, "cancelFutureLocalNotification: " + e.toString());
				}
			}

		}
	}

	/**
	 * Both the text and the time window must match before an entry is cancelled.
	 */
	public static void cancelFutureLocalNotification(String dialog, long time, float timeWindow)
	{
		if (enabled_) {

			Log_("cancelFutureLocalNotification: " + dialog);

			if (unityActivity_ == null) {
				Log.e(APP_TAG, "ERROR; Did you initilize?");
			} else {
				try {
					for (Iterator<BBBNotificationInfo> it = notificationIntents_.iterator(); it.hasNext();) {
						BBBNotificationInfo notification = it.next();
						if (notification.dialog.compareTo(dialog) == 0) {
							long dif = notification.time - time;
							if (-timeWindow <= dif && dif <= timeWindow) {
								alarmManager_.cancel(notification.intent);
								it.remove();
							}
						}

					}
				} catch (Exception e) {
					Log.e(APP_TAG, "cancelFutureLocalNotification: " + e.toString());
				}
			}

		}
	}

	public static void showToast(final String dialog)
	{
		Log_("showToast: " + dialog);
		if (unityActivity_ == null) {
			Log.e(APP_TAG, "ERROR; Did you initilize?");
		}
		else
		{
			// Posted to the UI thread so that callers on other threads can show a toast.
			unityActivity_.runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(unityActivity_, dialog, Toast.LENGTH_LONG).show();
				}});
		}
	}

	public static void showAlert(final String title, final String dialog)
	{
		Log_("showAlert: " + title + " " + dialog);
		if (unityActivity_ == null) {
			Log.e(APP_TAG, "ERROR; Did you initilize?");
		} else {
			unityActivity_.runOnUiThread(new Runnable() {
				public void run() {


					// Start by building the AlertDialog.Builder
					AlertDialog.Builder builder = new AlertDialog.Builder(unityActivity_)
							.setTitle(title)
							.setMessage(dialog)
							.setPositiveButton("OK", new DialogInterface.OnClickListener()
							{
								// Empty handler; the button press dismisses the dialog anyway.
								public void onClick(DialogInterface dialog, int id)
								{
								}
							});


					// Get the AlertDialog from create()
					AlertDialog dialogObject = builder.create();

					//make the dialog cant cancel when on touch outside.
					dialogObject.setCanceledOnTouchOutside(false);

					dialogObject.show();
				}
			});

		}
	}

    /**
     * For Amazon builds, the handler's regID replaces the cached value when ADM exists and the
     * handler has received one in this process (unregistering clears it).
     */
    public static String getDeviceToken()
	{
		if (isAmazon_) {
			if (adm != null && !BBBADMMessageHandler.regID.isEmpty()) {
				mREGID = BBBADMMessageHandler.regID;
			}
		}
	    return mREGID;
    }

	/**
	 * Returns true when an id already exists or a registration was started. The started
	 * registration is asynchronous, so its id appears later through getDeviceToken. Returns false
	 * when disabled, when there is no sender id on a non-Amazon build, or when init never ran.
	 */
	public static boolean registerForRemoteNotifications()
	{
		boolean bridgingToDevice = false;

		if (enabled_) {
			if (!SENDER_ID.equals("") || isAmazon_)
			{

				Log_("registerForRemoteNotifications");

				if (unityActivity_ == null) {
					Log.e(APP_TAG, "ERROR; Did you initilize?");
				}
				else if (mREGID != "")  // Already Got A REGID
				{
					return true;
				}
				else
				{
					if( isAmazon_ )
					{
						try {
							Log_("ADM: Checking Manifest");
							// Any failure here is only logged, and the method still returns true.
							ADMManifest.checkManifestAuthoredProperly(unityActivity_);
							Log_("ADM: Manifest Good");

							Log_("ADM: Checking For Package");
							Class.forName("com.amazon.device.messaging.ADM");
							Log_("ADM: Package Found");

							Log_("ADM: Creating ADM Class");
							adm = new ADM(unityActivity_);
							Log_("ADM: Class Complete");

							// With no id yet, startRegister runs asynchronously and the id reaches
							// BBBADMMessageHandler.regID, which getDeviceToken reads.
							if (adm.getRegistrationId() == null) {
								Log_("ADM: No ID. Registering");
								adm.startRegister();
							} else {
								mREGID = adm.getRegistrationId();
								Log_("ADM: ID Found = " + mREGID);
							}
						} catch (ClassNotFoundException e) {
							Log_("ADM Exception: Package Not Found: "+e.toString());
						} catch (Exception e) {
							Log_("ADM Exception: " + e.toString());
						}
					}
					else
					{
						// AsyncTask is created and executed on the main thread, as older platform
						// versions require.
						unityActivity_.runOnUiThread(new Runnable() {
							public void run() {new registerInBackgroundTask().execute();}
						});
					}

					bridgingToDevice = true;
				}
			}
		}
		return bridgingToDevice;
	}

	/**
	 * Clears the in-process id immediately, before the asynchronous unregister finishes.
	 */
	public static void unregisterForRemoteNotifications() {
		if (enabled_) {
			if (!SENDER_ID.equals("") || isAmazon_) {
				Log_("unregisterForRemoteNotifications");

				if (unityActivity_ == null) {
					Log.e(APP_TAG, "ERROR; Did you initilize?");
				} else {
					mREGID = "";

					if (isAmazon_) {
						// Cleared so that getDeviceToken cannot return the old ADM id.
						BBBADMMessageHandler.regID = "";
						if (adm != null) {
							adm.startUnregister();
						}
					} else {
						unityActivity_.runOnUiThread(new Runnable() {
							public void run() {
								new unRegisterInBackgroundTask().execute();
							}
						});
					}
				}
			}
		}
	};

	/**
	 * Unlike the notification methods, this does not check enabled_.
	 */
	public static void showWebview(final String url)
	{
		Log_("showWebview: " + url);
		if (unityActivity_ == null) {
			Log.e(APP_TAG, "ERROR; Did you initilize?");
		}
		else
		{
			// Open the web view activity
			BBBWebViewActivity.showWebview(unityActivity_, url);
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// DEVICE REGISTRATION / NOTIFICATION CODE
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	protected static GoogleCloudMessaging mGCM;
	/**
	 * mGCM and mSharedPrefs are set only on the non-Amazon path with a sender id, and the
	 * background tasks rely on them.
	 */
	private static SharedPreferences mSharedPrefs;



	/**
	 * Stores an empty id and the disabled flag so the next init will not register automatically.
	 * The returned message is only the error text, or empty on success.
	 */
	private static class unRegisterInBackgroundTask extends
			AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			Log_("Attempting to unregister in background");

			String msg = "";
			try {
				mGCM.unregister();
				SharedPreferences.Editor editor = mSharedPrefs.edit();
				editor.putString(PROPERTY_REG_ID, "");
				editor.putInt(PROPERTY_APP_VERSION, mAppVersion);
				editor.putBoolean(PROPERTY_SERVICE_ENABLED, false);
				editor.commit();

			} catch (IOException ex) {
				msg = "Unregister Error :" + ex.getMessage();
				Log.e(APP_TAG, msg);
			} catch (Exception e) { e.printStackTrace();
			}
			return msg;
		}
	}

	/**
	 * Runs the blocking GCM call off the main thread. On success it caches the id, version code,
	 * enabled flag and an expiry seven days ahead. Example: registering at time t makes any init
	 * after t + 604,800,000 ms register again.
	 */
	private static class registerInBackgroundTask extends
	AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			Log_("Attempting to register in background");

			String msg = "";
			try {

				// Written straight into the shared static field, so getDeviceToken reads the new
				// id once this returns.
				mREGID = mGCM.register(SENDER_ID);

				// A blank id is logged and not saved, so the next init still finds no cached
				// registration.
				if ((mREGID.isEmpty() || mREGID == ""))
				{
					msg = "Error REGID is Blank";
					Log.e(APP_TAG, msg);
				}
				else
				{
					msg = "Device registered, registration id=" + mREGID;
					Log_(msg);

				Log_("Saving regId on app version " + mAppVersion);
				SharedPreferences.Editor editor = mSharedPrefs.edit();
				editor.putString(PROPERTY_REG_ID, mREGID);
				editor.putInt(PROPERTY_APP_VERSION, mAppVersion);
				editor.putBoolean(PROPERTY_SERVICE_ENABLED, true);

				long expirationTime = System.currentTimeMillis()
						+ REGISTRATION_EXPIRY_TIME_MS;

				Log_("Setting registration expiry time to "
						+ new Timestamp(expirationTime));
				editor.putLong(PROPERTY_ON_SERVER_EXPIRATION_TIME, expirationTime);
				editor.commit();
				}

			} catch (IOException ex) {
				 msg = "Register Error :" + ex.getMessage();
				 Log.e(APP_TAG, msg);

			} catch (Exception e) {
				msg = "Register Error";
				Log.e(APP_TAG, msg);
				e.printStackTrace();
			}
			return msg;
		}
	}

	/**
	 * One scheduled alarm: its text, trigger time in ms and the PendingIntent needed to cancel it.
	 */
	private static class BBBNotificationInfo {
		public String dialog;
		public long time;
		public PendingIntent intent;

		public BBBNotificationInfo( String dialog, long time, PendingIntent intent ) {
			this.dialog = dialog;
			this.time = time;
			this.intent = intent;
		}
	}
}
