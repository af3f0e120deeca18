/*
 * Holds the cache record for one URI: its CacheState, whether the file at path still belongs to
 * the cache, and the progress and size kept with it.
 */
package com.garlabex.alrimapourmonex;

/**
 * One entry of the audio cache index, keyed by the track's URI in AudioCacheMap.
 */
public class CacheItem {

	public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED }

	public CacheState state = CacheState.NONE;

	/**
	 * True while the downloaded file at path belongs to the cache.
	 */
	public boolean pinned;

	/**
	 * Full path of the cached file, "" before one is chosen.
	 */
	public String path = "";

	int progress;

	int size;

	/**
	 * Returns a new instance on every call, in state NONE with an empty path, so changing it does
	 * not affect other entries.
	 */
	static CacheItem empty() {
		return new CacheItem();
	}
}
