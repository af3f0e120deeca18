/*
 * Handles the tag read for one item, or null, on Audio624188. It clears the pending lookup, takes
 * title and description from the AudioItem and artist, album and year from the tag, then shows
 * dialog 2.
 */
package com.garlabex.alrimapourmonex;

final class Audio624188TrackInfoReadyListener
  implements TrackInfoListener
{
  final Audio624188 activity;
  final AudioItem item;

  Audio624188TrackInfoReadyListener(Audio624188 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // The other dialog and progress are cleared before dialog 2 is shown with the new values.
    this.activity.removeDialog(3);
    this.activity.trackInfoTask = null;
    this.activity.pendingItem = null;
    this.activity.trackInfoTitle = this.item.title;
    if (trackInfo != null)
    {
      // Tag values are copied as read, empty strings included.
      this.activity.trackInfoArtist = trackInfo.artist;
      this.activity.trackInfoAlbum = trackInfo.album;
      this.activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      // With no track info, stale artist, album and year from an earlier item are cleared.
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    // Always cleared, whether or not track info arrived.
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    // Each new item opens the dialog at the top, and showingTrackInfo is set before showDialog(2).
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
