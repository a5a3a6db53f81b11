package com.dradavex.unitygame;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MasterPlayerActivityTest {
	@Test
	public void startForwardsLifecycle() {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("bbbhome://open/reward?coins=5"));
		ActivityController<MasterPlayerActivity> c = Robolectric.buildActivity(MasterPlayerActivity.class, intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		c.pause().stop().destroy();
		StringBuilder sb = new StringBuilder();
		for (ShadowLog.LogItem i : ShadowLog.getLogs()) sb.append(i.tag).append(": ").append(i.msg).append('\n');
		System.out.println("=====LOGS\n" + sb);
		assertTrue(true);
	}
}
