/*
 * Receives the tag read for one item, or null. It turns it into the fields dialog 2 shows on
 * Audio624187, after clearing pendingTask and pendingItem.
 */
package com.garlabex.alrimapourmonex;

final class Audio624187TrackInfoReadyListener implements TrackInfoListener
{
  final Audio624187 activity;
  final AudioItem item;
  
  Audio624187TrackInfoReadyListener(Audio624187 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is closed before dialog 2 shows the information.
    activity.removeDialog(3);
    activity.pendingTask = null;
    activity.pendingItem = null;
    activity.trackInfoTitle = item.title;
    // A null result blanks artist, album and year, so values from an earlier track are never
    // shown. Title and description always come from the item.
    if (trackInfo != null)
    {
      // Tag strings are copied unchanged, so empty tag fields show as empty.
      activity.trackInfoArtist = trackInfo.artist;
      activity.trackInfoAlbum = trackInfo.album;
      activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    // Blank in both branches.
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    // Each new item opens the dialog scrolled to the top.
    activity.trackInfoScrollY = 0;
    // The flag is set before showDialog(2).
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
