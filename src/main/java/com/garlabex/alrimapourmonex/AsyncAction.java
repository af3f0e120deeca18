/*
 * Holds only StatusCallback, which AudioCacheMap.setState calls with each key and its new state.
 */
package com.garlabex.alrimapourmonex;

/**
 * Marks work that reports its progress later, through callbacks and broadcasts.
 */
public interface AsyncAction {

	interface StatusCallback {
		void onStatusChanged(String fromUri, CacheItem.CacheState state);
	}
}
