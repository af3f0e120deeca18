/*
 * Runnable used when the lookup for an item gave no result. It clears dialog 3, trackInfoTask and
 * pendingItem on Audio624188, then shows dialog 2 from the item alone.
 */
package com.garlabex.alrimapourmonex;

final class Audio624188EmptyTrackInfoRunnable
  implements Runnable
{
  final Audio624188 activity;
  final AudioItem item;

  Audio624188EmptyTrackInfoRunnable(Audio624188 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.trackInfoTask = null;
    this.activity.pendingItem = null;
    // Fallback shows only the item's title and description, with the other fields blank.
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    // New info opens scrolled to the top.
    this.activity.trackInfoScrollY = 0;
    // showingTrackInfo is set before showDialog(2) runs.
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
