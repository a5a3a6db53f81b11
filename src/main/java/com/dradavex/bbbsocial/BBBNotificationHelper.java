/*
 * Builds and posts the app's notifications. init reads UnityPlayer's current activity and caches
 * it together with the package name, notification manager and game name, and it also saves the
 * game name to private preferences. When init has not run in this process, showNotification
 * refills those caches from the context it is given. The notification opens the game activity when
 * that is known, otherwise the launcher activity, and it can carry a raw-resource sound.
 */
package com.dradavex.bbbsocial;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.Date;

public class BBBNotificationHelper {
  private static final String APP_TAG = "BBBSocial-NotificationHelper";
  private static final String PROPERTY_GAME_NAME = "BBBNotificationsGameName";

  /**
   * Non-null only after init; showNotification checks it to decide which activity to open.
   */
  private static Activity unityActivity_ = null;
  private static NotificationManager notificationManager_ = null;
  private static String packageName_;
  private static String gameName_;
  
  private static void Log_(String l) {
    if (BBBNotifications.DEBUG) {
      Log.d(APP_TAG, l);
    }
  }
  
  /**
   * Runs from BBBNotifications.init. Until then (a process started for a notification while the game
   * was closed) the static fields are null, and showNotification takes them from its context.
   */
  public static void init(String GameName){
    unityActivity_ = UnityPlayer.currentActivity;
    gameName_ = GameName;
    packageName_ = unityActivity_.getApplicationContext().getPackageName();
    notificationManager_ = (NotificationManager) unityActivity_.getSystemService(unityActivity_.NOTIFICATION_SERVICE);
    // Persisted so that a later process that never ran init can still title notifications with the
    // game name.
    unityActivity_.getSharedPreferences(APP_TAG, Context.MODE_PRIVATE).edit().putString(PROPERTY_GAME_NAME, gameName_).apply();
  }
  
  public static void showNotification(Context context, String dialog, int NotificationID, String soundName) {
    Log_("Displaying: " +NotificationID + " : " + dialog + " @ " + (new Date(System.currentTimeMillis())).toString() );
    if (unityActivity_ == null) {
      packageName_ = context.getPackageName();
      // Null if init has never stored a name on this install.
      gameName_ = context.getSharedPreferences(APP_TAG, Context.MODE_PRIVATE).getString(PROPERTY_GAME_NAME, null);
      notificationManager_ = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    // Without the game's activity, the app's launcher activity is the one to open.
    Intent back2AppIntent = unityActivity_ != null ? new Intent(context.getApplicationContext(), unityActivity_.getClass() )
        : context.getPackageManager().getLaunchIntentForPackage(packageName_);
    back2AppIntent.setAction(Intent.ACTION_MAIN);
    back2AppIntent.addCategory(Intent.CATEGORY_LAUNCHER);
    // NEW_TASK allows a non-activity context to start it, and SINGLE_TOP with CLEAR_TOP brings an
    // existing game instance forward instead of stacking a new one.
    back2AppIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    // The notification ID doubles as the request code, so each ID gets its own PendingIntent, and
    // FLAG_UPDATE_CURRENT refreshes one that is reused with the same ID.
    PendingIntent back2AppPendingIntent = PendingIntent.getActivity(context,  NotificationID, back2AppIntent, PendingIntent.FLAG_UPDATE_CURRENT);

    Resources res_ = context.getResources();
    // Icons are looked up by name among the app's drawables, so the host app must ship app_icon
    // and ic_msm_24dp.
    Bitmap bm = BitmapFactory.decodeResource(res_, res_.getIdentifier("app_icon", "drawable", packageName_));
    NotificationCompat.Builder notification = new NotificationCompat.Builder(context)
          .setContentTitle(gameName_).setContentText(dialog).setContentIntent(back2AppPendingIntent)
          .setAutoCancel(true).setSmallIcon(res_.getIdentifier("ic_msm_24dp", "drawable", packageName_)).setLargeIcon(bm)
          .setDefaults(Notification.DEFAULT_VIBRATE)
          .setLights(0xFF2CACE2, 100, 3000);
    // An empty name keeps the default sound settings; otherwise the name is resolved under
    // res/raw, and any failure leaves the sound unset.
    if(!soundName.equals("")) {
        try{
          Uri newSound = Uri.parse("android.resource://" + packageName_ + "/" + res_.getIdentifier(soundName, "raw", packageName_));
          notification.setSound(newSound);
        }catch (Exception e) {
        }
    }
    
    // Posting with an ID that is already shown replaces that notification.
    notificationManager_.notify(NotificationID, notification.build());

  }
}
