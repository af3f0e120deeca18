package com.garlabex.alrimapourmonex;

final class Audio624187$18 implements Runnable
{
  final Audio624187 this$0;
  final AudioItem item;
  
  Audio624187$18(Audio624187 audio, AudioItem audioitem)
  {
    this$0 = audio;
    item = audioitem;
  }

  @Override
  public final void run()
  {
    // This is the path with no lookup result. Only title and description come from the item, and
    // the other fields are blanked.
    this$0.removeDialog(3);
    this$0.pendingTask = null;
    this$0.pendingItem = null;
    this$0.trackInfoTitle = item.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = item.description;
    this$0.trackInfoScrollY = 0;
    // The flag is set before the dialog is shown, as in the loaded case.
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
