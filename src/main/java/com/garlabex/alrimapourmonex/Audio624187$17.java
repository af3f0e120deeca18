package com.garlabex.alrimapourmonex;

final class Audio624187$17 implements TrackInfoListener
{
  final Audio624187 this$0;
  final AudioItem item;
  
  Audio624187$17(Audio624187 audio, AudioItem audioitem)
  {
    this$0 = audio;
    item = audioitem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackinfo)
  {
    // Dialog 3 is closed before dialog 2 shows the information.
    this$0.removeDialog(3);
    this$0.pendingTask = null;
    this$0.pendingItem = null;
    this$0.trackInfoTitle = item.title;
    // A null result blanks artist, album and year, so values from an earlier track are never
    // shown. Title and description always come from the item.
    if (trackinfo != null)
    {
      this$0.trackInfoArtist = trackinfo.artist;
      this$0.trackInfoAlbum = trackinfo.album;
      this$0.trackInfoYear = trackinfo.year;
    }
    else
    {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = item.description;
    this$0.trackInfoScrollY = 0;
    // The flag is set before showDialog(2).
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
