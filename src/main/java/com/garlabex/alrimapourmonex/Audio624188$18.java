package com.garlabex.alrimapourmonex;

final class Audio624188$18
  implements Runnable
{
  final Audio624188 activity;
  final AudioItem item;

  Audio624188$18(Audio624188 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Audio624188.hideProgress(this.activity);
    Audio624188.refreshControls(this.activity);
    // Fallback shows only the item's title and description, with the other fields blank.
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    // Track info is updated before showDialog so the dialog shows these values.
    Audio624188.updateTrackInfo(this.activity);
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
