/*
 * IntentService that handles load requests one at a time on its worker thread. Because the map is
 * registered first, a receiver of LOADED can already fetch it from AudioCacheService. load is also
 * called directly by AudioCacheUpdater.
 */
package com.garlabex.alrimapourmonex;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the index file FILENAME from the files folder into a new map and registers it with
 * AudioCacheService.setCache before broadcasting LOADED. A missing file gives FILE_NOT_FOUND,
 * anything else that fails gives ERROR. Each broadcast carries FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

	private static final String EXTRA_FILENAME = "com.garlabex.alrimapourmonex.extra.FILENAME";
	private static final String EXTRA_MERGE_AND_DELETE = "com.garlabex.alrimapourmonex.extra.MERGE_AND_DELETE";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	static AudioCacheMap load(Context context, String filename) throws IOException {
		// Loaded maps get no removal listener, so files deleted by eviction while reading are
		// reported to nobody.
		AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
		// openFileInput throws FileNotFoundException for a missing file. Both onHandleIntent and
		// AudioCacheUpdater treat that as a case of its own.
		InputStream in = context.openFileInput(filename);
		try {
			cache.readFrom(in);
		}
		finally {
			in.close();
		}
		return cache;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		String result;
		try {
			// An unknown state name in the file makes readFrom throw IllegalArgumentException,
			// which is caught below as ERROR, and setCache is then never called.
			AudioCacheService.setCache(filename, load(this, filename));
			result = "LOADED";
		}
		catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		}
		catch (IOException | RuntimeException e) {
			result = "ERROR";
		}
		Intent broadcast = new Intent("com.garlabex.alrimapourmonex.AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		// MERGE_AND_DELETE is only echoed back to the receiver; this class never acts on it.
		broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
