/*
 * Runs for Audio624184 when no track info arrived. It closes dialog 3, clears trackInfoTask and
 * pendingTrackInfoItem, and fills the dialog fields from the AudioItem only before opening dialog
 * 2.
 */
package com.garlabex.alrimapourmonex;

/**
 * Fallback used when no track info arrived. Only the playlist item's title and description are
 * shown.
 */
final class Audio624184EmptyTrackInfoRunnable implements Runnable
{
	final Audio624184 activity;
	final AudioItem item;
	
	Audio624184EmptyTrackInfoRunnable(Audio624184 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		// If we didn't get the track info, show what we have from the playlist
		this.activity.removeDialog(3);
		this.activity.trackInfoTask = null;
		this.activity.pendingTrackInfoItem = null;
		this.activity.trackInfoTitle = this.item.title;
		// These fields are blanked so that nothing from an earlier track stays visible.
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		// Each new dialog opens scrolled to the top.
		this.activity.trackInfoScrollY = 0;
		// The flag is set before showDialog(2) runs.
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
