/*
 * Tests of BBBNotifications covering GCM and Amazon registration tokens, local notifications, push
 * messages, and the toast, alert and web view. Local notifications are scheduled as exact alarms
 * and shown only when the game has stopped calling update(), and they can be found as duplicates
 * or cancelled by dialog and time window. Push messages come from both receivers, and the toast,
 * alert and web view need init first. Each test starts the game and keeps its activity. newProcess
 * clears the statics that a fresh launch would lack, and the helpers read alarms and notifications
 * through Robolectric shadows.
 */
package com.dradavex.bbbsocial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.webkit.WebView;

import com.amazon.device.messaging.ADM;
import com.dradavex.TestGame;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NotificationJobsTest {
	/**
	 * The GCM receive action used to broadcast push messages to the app.
	 */
	static final String GCM_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	Activity game;

	@Before
	public void startGame() {
		TestGame.start(new Intent(Intent.ACTION_MAIN));
		game = UnityPlayer.currentActivity;
	}

	@Test
	public void gcmRegistrationIsSavedReusedAndDropped() {
		BBBNotifications.init("Home", "sender-1", true, false);
		// Registration runs in an AsyncTask, so the token exists only after it has run.
		afterAsyncTasks();
		String token = BBBNotifications.getDeviceToken();
		assertTrue(token.startsWith("APA91-"));
		// The token is stored in the BBBSocial-N preferences under BBBNotificationsRegistrationId.
		SharedPreferences saved = game.getSharedPreferences("BBBSocial-N", Context.MODE_PRIVATE);
		assertEquals(token, saved.getString("BBBNotificationsRegistrationId", ""));

		// A second init reuses the saved token.
		BBBNotifications.init("Home", "sender-1", true, false);
		assertEquals(token, BBBNotifications.getDeviceToken());

		BBBNotifications.unregisterForRemoteNotifications();
		assertEquals("", BBBNotifications.getDeviceToken());
		afterAsyncTasks();
		BBBNotifications.init("Home", "sender-1", true, false);
		afterAsyncTasks();
		assertEquals("", BBBNotifications.getDeviceToken());
		// Across the whole test, GCM register( was logged only once: the first init registered,
		// and neither the repeat nor the init after unregistering did.
		assertEquals(1, ShadowLog.getLogsForTag("GoogleCloudMessaging").stream().filter(l -> l.msg.startsWith("register(")).count());
	}

	@Test
	public void amazonRegistrationGivesTheHandlersId() throws Exception {
		newProcess();
		BBBNotifications.init("Home", "", true, true);
		// ADM registration is asynchronous, and the handler's regID is set when the id arrives.
		TestGame.await(() -> !BBBADMMessageHandler.regID.isEmpty());
		String id = BBBADMMessageHandler.regID;
		assertEquals(id, BBBNotifications.getDeviceToken());
		BBBNotifications.unregisterForRemoteNotifications();
		assertEquals("", BBBNotifications.getDeviceToken());
		TestGame.idle();
		// Registering again returns true, and a new id arrives asynchronously.
		assertTrue(BBBNotifications.registerForRemoteNotifications());
		TestGame.await(() -> !BBBNotifications.getDeviceToken().isEmpty());
		String again = BBBNotifications.getDeviceToken();

		// The next launch: ADM already holds the id and calls no handler.
		newProcess();
		BBBNotifications.init("Home", "", true, true);
		TestGame.idle();
		assertEquals(again, BBBNotifications.getDeviceToken());
	}

	@Test
	public void localNotificationShowsOnlyWhenTheGameStoppedTicking() throws Exception {
		BBBNotifications.init("Home", "", true, false);
		// An alarm one minute ahead.
		long at = System.currentTimeMillis() + 60000;
		BBBNotifications.scheduleLocalNotification("Come back", at, "");
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		assertEquals(at, alarm.triggerAtTime);
		// The alarm is exact, and its PendingIntent fires BBBNotificationReceiver.
		assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarm.getWindowLengthMs());
		Intent fired = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(BBBNotificationReceiver.class.getName(), fired.getComponent().getClassName());

		// update() has just run, so the fired alarm posts nothing.
		BBBNotifications.update();
		alarm.operation.send();
		TestGame.idle();
		assertEquals("[]", texts());

		// 5001 ms moves the last tick just past the 5000 ms limit.
		BBBNotifications.lastTick_ -= 5001; // the last update() was over 5 s ago
		alarm.operation.send();
		TestGame.idle();
		// The notification id is the intent's NOTI_ID extra, defaulting to 0.
		Notification shown = notifications().getNotification(fired.getIntExtra(BBBNotificationReceiver.NOTI_ID, 0));
		assertEquals("Home", shown.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Come back", shown.extras.getString(Notification.EXTRA_TEXT));

		BBBNotifications.clearAllRecievedLocalNotifications();
		assertEquals("[]", texts());

		// The game was closed and its process killed: the alarm starts a new one, where init has not run.
		newProcess();
		// A tick of 0 counts as long stopped.
		BBBNotifications.lastTick_ = 0;
		alarm.operation.send();
		TestGame.idle();
		shown = notifications().getNotification(fired.getIntExtra(BBBNotificationReceiver.NOTI_ID, 0));
		assertEquals("Home", shown.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Come back", shown.extras.getString(Notification.EXTRA_TEXT));
		Intent open = shadowOf(shown.contentIntent).getSavedIntent();
		// Tapping the notification opens the game activity.
		assertEquals("com.dradavex.unitygame.MasterPlayerActivity", open.getComponent().getClassName());
	}

	@Test
	public void duplicatesAndCancelsMatchDialogAndTime() {
		BBBNotifications.init("Home", "", true, false);
		// Schedules five alarms starting an hour ahead: a at minute 0, a at 10, c at 11, b at 20
		// and b at 30.
		long t = System.currentTimeMillis() + 3600000;
		String[] dialogs = {"a", "a", "c", "b", "b"};
		int[] minutes = {0, 10, 11, 20, 30};
		for (int i = 0; i < dialogs.length; i++) {
			BBBNotifications.scheduleLocalNotification(dialogs[i], t + minutes[i] * 60000L, "");
		}
		// The window is 60000 ms: b at minute 21 is exactly one minute from b20 and counts, and
		// one ms later does not.
		assertTrue(BBBNotifications.hasDuplicateLocalNotification("b", t + 21 * 60000L, 60000f));
		assertFalse(BBBNotifications.hasDuplicateLocalNotification("b", t + 21 * 60000L + 1, 60000f));

		// Only b30 lies within 120000 ms of minute 30, since b20 is ten minutes off.
		BBBNotifications.cancelFutureLocalNotification("b", t + 30 * 60000L, 120000f);
		assertEquals("[a0, a10, c11, b20]", scheduled(t));
		// With no dialog given, every alarm within two minutes of minute 10 goes, which is a10 and
		// c11.
		BBBNotifications.cancelFutureLocalNotification(t + 10 * 60000L, 120000f);
		assertEquals("[a0, b20]", scheduled(t));
		BBBNotifications.cancelFutureLocalNotification("a");
		assertEquals("[b20]", scheduled(t));
		BBBNotifications.cancelAllFutureLocalNotifications();
		assertEquals("[]", scheduled(t));

		// After init with the third argument false, scheduling adds no alarm.
		BBBNotifications.init("Home", "", false, false);
		BBBNotifications.scheduleLocalNotification("a", t, "");
		assertEquals("[]", scheduled(t));
	}

	@Test
	public void pushMessagesArePosted() {
		BBBNotifications.init("Home", "", true, false);
		// The package is set so the broadcast reaches the app's own receivers, and the message
		// extra becomes the notification text.
		game.sendBroadcast(new Intent(GCM_RECEIVE).setPackage(game.getPackageName()).putExtra("message", "Gift from GCM"));
		TestGame.idle();
		assertEquals("[Gift from GCM]", texts());
		BBBNotifications.clearAllRecievedLocalNotifications();

		game.sendBroadcast(new Intent(ADM.ACTION_RECEIVE).setPackage(game.getPackageName()).putExtra("message", "Gift from ADM"));
		TestGame.idle();
		assertEquals("[Gift from ADM]", texts());
		BBBNotifications.clearAllRecievedLocalNotifications();

		// A push with no message extra posts nothing.
		game.sendBroadcast(new Intent(GCM_RECEIVE).setPackage(game.getPackageName()));
		TestGame.idle();
		assertEquals("[]", texts());
	}

	@Test
	public void toastAlertAndWebViewShowOnlyAfterInit() throws Exception {
		// Clears the activity and helper state, so these calls run as if init had not happened.
		newProcess();
		BBBNotifications.showToast("Saved");
		BBBNotifications.showAlert("Title", "Message");
		BBBNotifications.showWebview("https://example.com/news");
		TestGame.idle();
		assertNull(ShadowToast.getLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertNull(shadowOf(game).getNextStartedActivity());
		// Each of the three calls logs one error under BBBSocial-N instead of showing anything.
		assertEquals(3, ShadowLog.getLogsForTag("BBBSocial-N").stream().filter(l -> l.type == Log.ERROR).count());

		BBBNotifications.init("Home", "", true, false);
		BBBNotifications.showToast("Saved");
		BBBNotifications.showAlert("Title", "Message");
		TestGame.idle();
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		assertEquals("Title", shadowOf(alert).getTitle().toString());
		assertEquals("Message", shadowOf(alert).getMessage().toString());
		assertEquals("OK", alert.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

		BBBNotifications.showWebview("https://example.com/news");
		Intent started = shadowOf(game).getNextStartedActivity();
		// Builds BBBWebViewActivity from the started intent, then finds the WebView as the first
		// child of the content view.
		Activity web = Robolectric.buildActivity(BBBWebViewActivity.class, started).setup().get();
		WebView view = (WebView) ((android.view.ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("https://example.com/news", shadowOf(view).getLastLoadedUrl());
	}

	/** Waits until the AsyncTasks started so far have run (they run one after another). */
	static void afterAsyncTasks() {
		AtomicBoolean done = new AtomicBoolean();
		// SERIAL_EXECUTOR runs tasks in order, so this marker runs only after every task queued
		// before it.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
		TestGame.await(done::get);
	}

	/** Robolectric keeps statics between tests: drops what a process starting afresh would not have. */
	static void newProcess() throws Exception {
		for (String name : new String[] {"mREGID", "unityActivity_"}) {
			Field field = BBBNotifications.class.getDeclaredField(name);
			field.setAccessible(true);
			// mREGID becomes "" and unityActivity_ becomes null.
			field.set(null, name.equals("mREGID") ? "" : null);
		}
		// Every non-final field of BBBNotificationHelper is set to null.
		for (Field field : BBBNotificationHelper.class.getDeclaredFields()) {
			if (!Modifier.isFinal(field.getModifiers())) {
				field.setAccessible(true);
				field.set(null, null);
			}
		}
		// Cleared so that the next ADM await waits for a new id.
		BBBADMMessageHandler.regID = "";
	}

	ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) game.getSystemService(Context.ALARM_SERVICE));
	}

	ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	String texts() {
		List<String> texts = new ArrayList<String>();
		// Texts of all posted notifications as a list string, for example "[Gift from GCM]".
		for (Notification n : notifications().getAllNotifications()) texts.add(n.extras.getString(Notification.EXTRA_TEXT));
		return texts.toString();
	}

	/** Each scheduled alarm as dialog + minutes after t, in time order. */
	String scheduled(long t) {
		// Copied before sorting so that the shadow's own list is not reordered.
		List<ShadowAlarmManager.ScheduledAlarm> list = new ArrayList<>(alarms().getScheduledAlarms());
		Collections.sort(list);
		List<String> out = new ArrayList<String>();
		for (ShadowAlarmManager.ScheduledAlarm a : list) {
			// Dialog plus whole minutes after t, for example "b" at t plus 20 minutes gives "b20".
			out.add(shadowOf(a.operation).getSavedIntent().getStringExtra(BBBNotificationReceiver.NOTI) + (a.triggerAtTime - t) / 60000);
		}
		return out.toString();
	}
}
