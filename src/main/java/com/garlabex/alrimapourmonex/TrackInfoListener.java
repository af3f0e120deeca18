/*
 * Callback through which a finished track info task hands over its TrackInfo result.
 */
package com.garlabex.alrimapourmonex;

/**
 * Receives, on the UI thread, what StreamInfoTask or AssetInfoTask read from a file: null when the
 * file could not be read or has no tag.
 */
interface TrackInfoListener
{
	void onTrackInfo(TrackInfo trackInfo);
}
