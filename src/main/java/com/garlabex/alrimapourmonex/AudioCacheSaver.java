/*
 * IntentService that runs each save request in turn. onStartCommand puts it in the foreground with
 * an ongoing notification, and onHandleIntent writes the registered map through save. onDestroy
 * removes the notification once the service stops. AudioCacheUpdater also calls save directly.
 */
package com.garlabex.alrimapourmonex;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCache) to that file in the
 * files folder, then broadcasts SAVED or ERROR with FILENAME. Started as a foreground service, as
 * is AudioCacheUpdater, which extends it.
 */
public class AudioCacheSaver extends IntentService {

	private static final String EXTRA_FILENAME = "com.garlabex.alrimapourmonex.extra.FILENAME";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * The file is written beside the index and then renamed over it, so a failed write leaves the
	 * old index whole.
	 */
	static void save(Context context, String filename, AudioCacheMap cache) throws IOException {
		// With a null suffix the temp name ends in .tmp. createTempFile throws
		// IllegalArgumentException when filename is shorter than three characters, which
		// onHandleIntent reports as ERROR.
		File temp = File.createTempFile(filename, null, context.getFilesDir());
		OutputStream out = new FileOutputStream(temp);
		try {
			cache.writeTo(out);
		}
		finally {
			out.close();
		}
		// renameTo reports failure by returning false rather than by throwing, hence the check.
		if (!temp.renameTo(context.getFileStreamPath(filename))) {
			temp.delete();
			throw new IOException("Unable to write " + filename);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs for every start request before IntentService queues the intent, so the notification
		// is up while any save is waiting.
		startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
				.setContentTitle(getString(R.string.audio_manager_notification_channel))
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.setOngoing(true)
				.setShowWhen(false)
				.build());
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		stopForeground(true);
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		AudioCacheMap cache = AudioCacheService.getCache(filename);
		String result = "ERROR";
		// With no registered map, nothing is written and ERROR is sent.
		if (cache != null) {
			try {
				save(this, filename, cache);
				result = "SAVED";
			}
			catch (IOException | RuntimeException ignored) {
			}
		}
		Intent broadcast = new Intent("com.garlabex.alrimapourmonex.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
