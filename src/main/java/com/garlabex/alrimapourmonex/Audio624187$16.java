package com.garlabex.alrimapourmonex;

final class Audio624187$16 implements HtmlInfoTask.DownloadListener
{
  final Audio624187 this$0;
  final AudioItem item;
  
  Audio624187$16(Audio624187 audio, AudioItem audioitem)
  {
    this$0 = audio;
    item = audioitem;
  }

  @Override
  public final void onTrackLoaded(StreamStatus streamstatus)
  {
    this$0.showTrackInfo(item, streamstatus);
  }

  @Override
  public final void onLoadError(String s, int i)
  {
    // Only codes -3 and -1 keep the HTML in lastBadHtml. Other codes are ignored.
    if (i == -3 || i == -1)
    {
      this$0.lastBadHtml = s;
    }
  }
}
