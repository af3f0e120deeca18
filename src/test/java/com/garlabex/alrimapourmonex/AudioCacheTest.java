/*
 * Drives AudioCacheService through its action intents against a local HTTP server and checks its
 * cache, broadcasts, notification and saved index files. setUp installs AndroidHost, starts the
 * server on a free port, creates the service and registers two local receivers. hear collects
 * result broadcasts for await, and progress samples the download notification on each progress
 * broadcast. send hands an action straight to onStartCommand, while await runs AndroidHost until
 * the wanted broadcast arrives, so helper services started by the cache service get their intents.
 */
package com.garlabex.alrimapourmonex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * AudioCacheService driven by its own intents; AndroidHost runs the helper services it starts,
 * and a local HTTP server serves the track.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

	/**
	 * Package prefix shared by the action, extra and broadcast names.
	 */
	private static final String P = "com.garlabex.alrimapourmonex.";
	/**
	 * Number of bytes served per request; the tests expect both the file length and the progress
	 * maximum to equal it.
	 */
	private static final int SIZE = 100000;

	/**
	 * Broadcasts heard and not yet taken by await. Each await removes the one it returns, so
	 * waiting twice for the same action needs two broadcasts.
	 */
	private final List<Intent> heard = new ArrayList<>();
	/**
	 * The download notification's progress maximum at each progress broadcast, or -1 when no
	 * notification is posted.
	 */
	private final List<Integer> progressMax = new ArrayList<>();
	private Application app;
	private HttpServer server;
	private String url;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service;
	private ShadowNotificationManager notifications;

	private final BroadcastReceiver hear = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			heard.add(intent);
		}
	};

	private final BroadcastReceiver progress = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Notification n = notifications.getNotification(R.id.audio_download_notification);
			progressMax.add(n == null ? -1 : n.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
		}
	};

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		AndroidHost.install();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		// Port 0 lets the system pick a free port, and url is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/song.mp3", exchange -> {
			exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
			// Declares the full length up front, then sends SIZE zero bytes.
			exchange.sendResponseHeaders(200, SIZE);
			exchange.getResponseBody().write(new byte[SIZE]);
			exchange.close();
		});
		server.start();
		url = "http://localhost:" + server.getAddress().getPort() + "/song.mp3";
		newService();
		IntentFilter filter = new IntentFilter(P + "AudioCacheLoader.broadcast.LOADED");
		for (String action : new String[] {"ALREADY_IN_CACHE", "DOWNLOADED", "DELETED", "SAVED", "ERROR"}) {
			filter.addAction(P + "AudioCache.broadcast." + action);
		}
		// A broadcast matches only when all its categories are in the filter, so adding DEFAULT
		// lets broadcasts that carry it through.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(hear, filter);
		// Registered after the service's own receiver, so it sees the notification the service has just updated.
		filter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(progress, filter);
	}

	@After
	public void tearDown() {
		server.stop(0);
		controller.destroy();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(hear);
		LocalBroadcastManager.getInstance(app).unregisterReceiver(progress);
		// Drops what the static cache holds under this file name so the next test starts without
		// it.
		AudioCacheService.setCache("audio_cache.dat", null);
	}

	private void newService() {
		// Created but never started, so intents reach it only through send.
		controller = Robolectric.buildService(AudioCacheService.class).create();
		service = controller.get();
	}

	private void send(String action, String extra, String value) {
		Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
		intent.putExtra(P + "extra." + extra, value);
		service.onStartCommand(intent, 0, 1);
	}

	/** Runs the started services until a broadcast whose action ends with that text is heard, and takes it. */
	private Intent await(String action) {
		// A one-slot array lets the lambda hand its find back.
		Intent[] found = new Intent[1];
		AndroidHost.runUntil(() -> {
			for (Intent intent : heard) {
				if (intent.getAction().endsWith(action)) {
					// Returns right after removing, so the loop never continues over the changed
					// list.
					heard.remove(intent);
					found[0] = intent;
					return true;
				}
			}
			return false;
		}, 10000);
		// On timeout, the message lists what was heard instead.
		assertNotNull("no " + action + ", heard " + heard, found[0]);
		return found[0];
	}

	private String download() {
		send("DOWNLOAD", "FROM_URI", url);
		return await("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
	}

	@Test
	public void downloadFetchesIntoCacheWithProgressAndAutoplaysOnce() {
		int[] plays = new int[1];
		// Registered on the application rather than the local manager, because the PendingIntent
		// sends an ordinary broadcast.
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				plays[0]++;
			}
		}, new IntentFilter("test.PLAY"));
		Intent intent = new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class);
		intent.putExtra(P + "extra.FROM_URI", url);
		intent.putExtra(P + "extra.AUTOPLAY", true);
		intent.putExtra(P + "extra.AUTOPLAY_INTENT", PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE));
		service.onStartCommand(intent, 0, 1);
		File file = new File(await("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
		// One more pass runs whatever was posted or started after DOWNLOADED before the
		// notification and the play count are checked.
		AndroidHost.run();

		assertEquals(SIZE, file.length());
		assertEquals(service.getCacheDirectory(), file.getParent());
		assertTrue(service.isInCache(url));
		assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(url).state);
		// At least one progress update carried the served length as its maximum.
		assertTrue(progressMax.contains(SIZE));
		// The download notification is gone once the download is done.
		assertNull(notifications.getNotification(R.id.audio_download_notification));
		assertEquals(1, plays[0]);
	}

	@Test
	public void cachedUrlIsAlreadyInCacheAndLeavesNoNotification() {
		String path = download();
		send("DOWNLOAD", "FROM_URI", url);

		// A second download of a cached url reports the first file's path instead of downloading
		// again.
		assertEquals(path, await("ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
		assertNull(notifications.getNotification(R.id.audio_download_notification));
	}

	@Test
	public void deleteRemovesCachedFile() {
		String path = download();
		send("DELETE", "FROM_URI", url);

		assertEquals(path, await("DELETED").getStringExtra(P + "extra.TO_PATH"));
		assertFalse(new File(path).exists());
		assertFalse(service.isInCache(url));
	}

	@Test
	public void fileThatCannotBeDeletedBroadcastsError() {
		String path = download();
		File file = new File(path);
		// Swaps the file for a non-empty folder of the same name so that the delete fails.
		file.delete();
		new File(file, "inside").mkdirs(); // a non-empty folder can't be deleted, even by root
		send("DELETE", "FROM_URI", url);

		Intent error = await("ERROR");
		assertEquals(app.getString(R.string.unable_to_delete_file, path), error.getStringExtra(P + "extra.ERROR_MESSAGE"));
		// After a failed delete, the item is still cached.
		assertTrue(service.isInCache(url));
	}

	@Test
	public void savedIndexIsLoadedByNewServiceInstance() {
		String path = download();
		send("SAVE_CACHE", "FILENAME", "audio_cache.dat");
		await("AudioCache.broadcast.SAVED");
		controller.destroy();
		// Drops the in-memory cache so that only the saved file can bring the item back.
		AudioCacheService.setCache("audio_cache.dat", null);

		newService();
		assertFalse(service.isInCache(url));
		send("LOAD_CACHE", "FILENAME", "audio_cache.dat");
		await("AudioCacheLoader.broadcast.LOADED");
		// The loaded index becomes the service's current one only once it is chosen here.
		service.setCurrentFile("audio_cache.dat");
		assertTrue(service.isInCache(url));
		assertEquals(path, service.getItemPath(url));
	}

	@Test
	public void firstFileChosenKeepsItemsCachedBeforeIt() {
		String path = download();
		// Items downloaded before any file was chosen are kept when the first file is chosen.
		service.setCurrentFile("audio_cache.dat");

		assertTrue(service.isInCache(url));
		assertEquals(path, service.getItemPath(url));
	}

	@Test
	public void downloadForAnotherIndexIsRecordedThereByUpdater() throws Exception {
		service.setCurrentFile("first.dat");
		send("DOWNLOAD", "FROM_URI", url);
		// Switches files while the download is still in flight.
		service.setCurrentFile("second.dat");
		String path = await("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH");

		// The result lands in first.dat, the index that was current when the download began, and
		// not in second.dat's index.
		assertTrue(AudioCacheLoader.load(app, "first.dat").isCached(url));
		assertEquals(path, AudioCacheLoader.load(app, "first.dat").getPath(url));
		assertFalse(service.isInCache(url));
		assertNull(notifications.getNotification(R.id.audio_download_notification));
	}
}
