/*
 * Handles one SET_DOWNLOADED intent at a time and ignores any other action without broadcasting.
 * It reuses AudioCacheLoader.load and the inherited save, so the file is replaced the same way the
 * saver replaces it.
 */
package com.garlabex.alrimapourmonex;

import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED records a finished download (KEY, PATH) in the index file AUDIO_CACHE_FILENAME,
 * which is not the service's current one: the map registered for it, or else the one in the file
 * (a new one when there is no file), is marked and saved. It broadcasts SAVED with KEY, PATH,
 * AUTOPLAY and AUTOPLAY_INTENT, or ERROR with KEY. It shows the saver's foreground notification.
 */
public class AudioCacheUpdater extends AudioCacheSaver {

	private static final String PKG = "com.garlabex.alrimapourmonex";
	private static final String EXTRA_KEY = PKG + ".extra.KEY";
	private static final String EXTRA_PATH = PKG + ".extra.PATH";
	private static final String EXTRA_AUTOPLAY = PKG + ".extra.AUTOPLAY";
	private static final String EXTRA_AUTOPLAY_INTENT = PKG + ".extra.AUTOPLAY_INTENT";

	@Override
	protected void onHandleIntent(Intent intent) {
		if (!(PKG + ".AudioCacheUpdater.action.SET_DOWNLOADED").equals(intent.getAction())) {
			return;
		}
		String filename = intent.getStringExtra(PKG + ".extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra(EXTRA_KEY);
		String path = intent.getStringExtra(EXTRA_PATH);
		Intent broadcast = new Intent(PKG + ".AudioCacheUpdater.broadcast.SAVED");
		try {
			AudioCacheMap cache = AudioCacheService.getCache(filename);
			// With a registered map the change goes into that live map, so its statusCallback, if
			// set, hears the DOWNLOADED state.
			if (cache == null) {
				try {
					cache = AudioCacheLoader.load(this, filename);
				}
				catch (FileNotFoundException e) {
					// A missing file is not an error: a new map is started and saved as the file's
					// first content.
					cache = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
				}
			}
			// Each setter creates the item if it is absent, and in a full map that can evict the
			// oldest item.
			cache.setPath(key, path);
			cache.setCached(key, true);
			cache.setState(key, CacheItem.CacheState.DOWNLOADED);
			save(this, filename, cache);
			// These extras are added only after save succeeds; on failure the broadcast carries
			// KEY alone.
			broadcast.putExtra(EXTRA_PATH, path);
			broadcast.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
			// The cast selects the Parcelable overload of putExtra, because getParcelableExtra is
			// generic.
			broadcast.putExtra(EXTRA_AUTOPLAY_INTENT, (Parcelable) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
		}
		catch (IOException | RuntimeException e) {
			// The same Intent is reused, with only its action switched from SAVED to ERROR.
			broadcast.setAction(PKG + ".AudioCacheUpdater.broadcast.ERROR");
		}
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_KEY, key);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
