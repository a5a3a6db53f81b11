/*
 * Turns broadcasts into notifications. Intents with the NOTI extra are local notifications with
 * their own ID and sound, and they are shown only when the game has not ticked within
 * TICK_EXPIRY_TIME_MS. Other intents must carry a message extra and are shown with a time-based
 * ID. Any exception is printed and dropped.
 */
package com.dradavex.bbbsocial;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BBBNotificationReceiver extends BroadcastReceiver {
  private static final String APP_TAG = "BBBSocial-NR";
  
  /**
   * Extra keys; the presence of NOTI alone marks a local notification.
   */
  public static String NOTI = "noti_";
  public static String NOTI_ID = "noti_id_";
  public static String NOTI_SOUND = "noti_sound_";
  
  private static void Log_(String l) {
    if (BBBNotifications.DEBUG) {
      Log.d(APP_TAG, l);
    }
  }
  
  @Override
  public void onReceive(Context context, Intent intent) {
    try {
  
      int notificationID = (int)(System.currentTimeMillis());
  
      String message = "";
      String sound = "";
  
      Log_("onReceive");
      
      if (intent.hasExtra(NOTI)) {
        Log_("Local Notification");
        
        // Example: with lastTick_ 10000 and an expiry of 5000, a broadcast at 14000 is dropped as
        // in-game, while one at 16000 is shown.
        if (BBBNotifications.lastTick_+BBBNotifications.TICK_EXPIRY_TIME_MS >= System.currentTimeMillis() ) {
          Log_("Still in-game, throwing out");
          return;
        }
    
        // A missing NOTI_ID gives 0 instead of the time-based ID.
        notificationID = intent.getIntExtra(NOTI_ID, 0);
        message = intent.getStringExtra(NOTI);
        sound = intent.getStringExtra(NOTI_SOUND);
      }  else {
        if ( intent.hasExtra("message")) {
          message = intent.getStringExtra("message");
        }else{
          return;
        }
      }

      BBBNotificationHelper.showNotification(context, message, notificationID, sound);
    }catch (Exception e) {
      e.printStackTrace();
    }
    
  }
}
