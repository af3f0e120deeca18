/*
 * Gives fixed answers for the cache: files are kept and nothing downloads automatically; the only
 * live check is whether external storage is mounted right now.
 */
package com.garlabex.alrimapourmonex;

import android.os.Environment;

final class CacheSettings {

	private CacheSettings() {
	}

	/**
	 * Downloaded files are kept on disk.
	 */
	static boolean isCacheEnabled() {
		return true;
	}

	/**
	 * Queued tracks are not fetched on their own; a download is always asked for.
	 */
	static boolean isAutoDownloadEnabled() {
		return false;
	}

	/**
	 * The cache folder lives on external storage, see AudioCacheMap.getDirectory.
	 */
	static boolean isStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
