/*
 * On receiving track info, removes dialog 3, clears the activity's pending task and item, and
 * fills the activity's track-info fields before showing dialog 2. Title and description always
 * come from the item. Artist, album and year come from the track info, or become empty strings
 * when it is null. Shoutcast is always set to an empty string.
 */
package com.garlabex.alrimapourmonex;

/**
 * Shows received track info in a dialog
 */
final class TrackInfoReadyListener implements TrackInfoListener {
	final Audio624186 activity;
	final AudioItem item;
	
	TrackInfoReadyListener(Audio624186 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.pendingTask = null;
		activity.pendingItem = null;
		activity.trackInfoTitle = item.title;
        
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		}
		else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
        
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
	}
}
