/*
 * Runnable for Audio624187 used when no track info arrived. It closes dialog 3, clears pendingTask
 * and pendingItem, then opens dialog 2 showing the item's own values.
 */
package com.garlabex.alrimapourmonex;

final class Audio624187EmptyTrackInfoRunnable implements Runnable
{
  final Audio624187 activity;
  final AudioItem item;
  
  Audio624187EmptyTrackInfoRunnable(Audio624187 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // This is the path with no lookup result. Only title and description come from the item, and
    // the other fields are blanked.
    activity.removeDialog(3);
    activity.pendingTask = null;
    activity.pendingItem = null;
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    // Each new dialog opens scrolled to the top.
    activity.trackInfoScrollY = 0;
    // The flag is set before the dialog is shown, as in the loaded case.
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
