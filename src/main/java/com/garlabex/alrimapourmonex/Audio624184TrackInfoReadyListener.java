/*
 * Gets the tag read for one item, or null. It clears trackInfoTask and pendingTrackInfoItem, takes
 * title and description from the AudioItem and artist, album and year from the tag, then shows
 * dialog 2 on Audio624184.
 */
package com.garlabex.alrimapourmonex;

/**
 * Fills the track info fields for one item and then opens dialog 2.
 */
final class Audio624184TrackInfoReadyListener implements TrackInfoListener
{
	final Audio624184 activity;
	final AudioItem item;
	
	Audio624184TrackInfoReadyListener(Audio624184 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Clean up
		this.activity.removeDialog(3);
		// Dialog 3 is removed before dialog 2 is shown.
		this.activity.trackInfoTask = null;
		this.activity.pendingTrackInfoItem = null;
		
		this.activity.trackInfoTitle = this.item.title;
		if (trackInfo != null)
		{
			// Tag strings are copied unchanged, so empty tag fields show as empty.
			this.activity.trackInfoArtist = trackInfo.artist;
			this.activity.trackInfoAlbum = trackInfo.album;
			this.activity.trackInfoYear = trackInfo.year;
		}
		else
		{
			// With no track info, these are blanked so that values from an earlier track are not
			// shown.
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		// Blank in both branches, since this path never has shoutcast data.
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.trackInfoScrollY = 0;
		// The flag is set before showDialog(2) is called.
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
