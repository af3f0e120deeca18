/*
 * Removes dialog 3, clears the activity's pending task and item, and copies the item's title and
 * description into its track-info fields. Artist, album, year and shoutcast are set to empty
 * strings, the scroll position goes back to zero, and dialog 2 is shown.
 */
package com.garlabex.alrimapourmonex;

/**
 * Shows a dialog with title and description information only.
 */
final class EmptyTrackInfoRunnable implements Runnable {
	final Audio624186 activity;
	final AudioItem item;
	
	EmptyTrackInfoRunnable(Audio624186 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.pendingTask = null;
		activity.pendingItem = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
	}
}
