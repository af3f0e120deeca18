package com.garlabex.alrimapourmonex;

/**
 * Fallback used when no track info arrived. Only the playlist item's title and description are
 * shown.
 */
final class Audio624184$18 implements Runnable
{
	final Audio624184 audio;
	final AudioItem item;
	
	Audio624184$18(Audio624184 audio_, AudioItem item_)
	{
		this.audio = audio_;
		this.item = item_;
	}
	
	@Override
	public final void run()
	{
		// If we didn't get the track info, show what we have from the playlist
		this.audio.removeDialog(3);
		Audio624184.access$4900(this.audio);
		Audio624184.access$5100(this.audio);
		this.audio.trackInfoTitle = this.item.title;
		// These fields are blanked so that nothing from an earlier track stays visible.
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		Audio624184.access$4700(this.audio);
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
