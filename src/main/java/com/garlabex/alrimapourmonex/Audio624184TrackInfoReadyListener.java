package com.garlabex.alrimapourmonex;

/**
 * Fills the track info fields for one item and then opens dialog 2.
 */
final class Audio624184TrackInfoReadyListener implements TrackInfoListener
{
	final Audio624184 audio;
	final AudioItem item;
	
	Audio624184TrackInfoReadyListener(Audio624184 audio_, AudioItem item_)
	{
		this.audio = audio_;
		this.item = item_;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Clean up
		this.audio.removeDialog(3);
		// Dialog 3 is removed before dialog 2 is shown.
		this.audio.trackInfoTask = null;
		this.audio.pendingTrackInfoItem = null;
		
		this.audio.trackInfoTitle = this.item.title;
		if (trackInfo != null)
		{
			this.audio.trackInfoArtist = trackInfo.artist;
			this.audio.trackInfoAlbum = trackInfo.album;
			this.audio.trackInfoYear = trackInfo.year;
		}
		else
		{
			// With no track info, these are blanked so that values from an earlier track are not
			// shown.
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.trackInfoScrollY = 0;
		// The flag is set before showDialog(2) is called.
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
