package com.dradavex.newsflash;

import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import com.dradavex.TestGame;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Plays the device's DownloadManager, which under Robolectric only records requests: fetches a
 * download, marks it finished and broadcasts ACTION_DOWNLOAD_COMPLETE with its id.
 */
public class TestDownloads {
	/** Mounts the external storage downloads go to (Robolectric starts without it). */
	public static void mountStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** Finishes every download waiting (after waiting for one), and those the broadcasts enqueue in turn. */
	public static void finishAll() {
		TestGame.await(() -> !waiting().isEmpty());
		for (List<Long> ids = waiting(); !ids.isEmpty(); ids = waiting()) {
			for (long id : ids) finish(id);
		}
	}

	/**
	 * Like the download provider, it writes to the request's destination (a cache file if it has
	 * none), under a "-1" name if that is taken, and records where: the local URI reads the
	 * destination.
	 */
	public static void finish(long id) {
		Context context = RuntimeEnvironment.getApplication();
		DownloadManager.Request request = shadowOf(manager()).getRequest(id);
		ShadowDownloadManager.ShadowRequest shadow = shadowOf(request);
		String path = shadow.getDestination() == null ? new File(context.getCacheDir(), "download" + id).getPath() : shadow.getDestination().getPath();
		File file = new File(path);
		for (int n = 1; file.exists(); n++) file = new File(path.replaceFirst("(\\.\\w+)?$", "-" + n + "$1"));
		file.getParentFile().mkdirs();
		request.setDestinationUri(Uri.fromFile(file));
		try (InputStream in = new URL(shadow.getUri().toString()).openStream()) {
			Files.copy(in, file.toPath());
			shadow.setStatus(DownloadManager.STATUS_SUCCESSFUL);
		} catch (Exception e) {
			shadow.setStatus(DownloadManager.STATUS_FAILED);
		}
		context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		TestGame.idle();
	}

	/** Ids of the recorded downloads not finished yet. */
	public static List<Long> waiting() {
		List<Long> ids = new ArrayList<Long>();
		Cursor c = manager().query(new DownloadManager.Query());
		while (c.moveToNext()) {
			if (c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS)) == 0) ids.add(c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID)));
		}
		c.close();
		return ids;
	}

	private static DownloadManager manager() {
		return (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
	}
}
