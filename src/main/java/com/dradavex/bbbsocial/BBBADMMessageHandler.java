/*
 * Handles Amazon Device Messaging callbacks. The nested Receiver routes broadcasts to this
 * handler, registration stores the new ID in the public static regID, and each incoming message is
 * shown as a notification through BBBNotificationHelper.
 */
package com.dradavex.bbbsocial;

import android.content.Intent;
import android.util.Log;

import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.amazon.device.messaging.ADMMessageReceiver;

public class BBBADMMessageHandler extends ADMMessageHandlerBase {
  private static final String APP_TAG = "BBBSocial-" + BBBADMMessageHandler.class.getSimpleName();

  /**
   * Empty until onRegistered runs; unregistration and registration errors leave it unchanged.
   */
  public static String regID = "";
  
  private static void Log_(String l) {
    if (BBBNotifications.DEBUG) {
      Log.d(APP_TAG, l);
    }
  }

  public static class Receiver extends ADMMessageReceiver {

    public Receiver() {
      super(BBBADMMessageHandler.class);
    }
  }

   public BBBADMMessageHandler() {
    super("BBBADMMessageHandler");
    Log_("Initializing");
  }

  @Override
  protected void onRegistered(final String newRegistrationId) {
    Log_("onRegistered: " + newRegistrationId);
    regID = newRegistrationId;
  }

  @Override
  protected void onUnregistered(final String registrationId) {
    Log_("onUnregistered: " + registrationId);
  }

  @Override
  protected void onRegistrationError(final String errorId) {
    Log_("onRegistrationError: " + errorId);
  }

  @Override
  protected void onMessage(final Intent intent) {
    Log_("onMessage:");
    String message = intent.getStringExtra("message");
    // The current time cut to an int serves as the notification ID, so successive messages
    // normally get distinct IDs and do not replace each other; no sound is requested.
    int id = (int)(System.currentTimeMillis());

    BBBNotificationHelper.showNotification(this, message, id, "");
  }
}
