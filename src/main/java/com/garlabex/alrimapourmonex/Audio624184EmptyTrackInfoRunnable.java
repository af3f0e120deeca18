package com.garlabex.alrimapourmonex;

/**
 * Fallback used when no track info arrived. Only the playlist item's title and description are
 * shown.
 */
final class Audio624184EmptyTrackInfoRunnable implements Runnable
{
	final Audio624184 audio;
	final AudioItem item;
	
	Audio624184EmptyTrackInfoRunnable(Audio624184 audio_, AudioItem item_)
	{
		this.audio = audio_;
		this.item = item_;
	}
	
	@Override
	public final void run()
	{
		// If we didn't get the track info, show what we have from the playlist
		this.audio.removeDialog(3);
		this.audio.trackInfoTask = null;
		this.audio.pendingTrackInfoItem = null;
		this.audio.trackInfoTitle = this.item.title;
		// These fields are blanked so that nothing from an earlier track stays visible.
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.trackInfoScrollY = 0;
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
