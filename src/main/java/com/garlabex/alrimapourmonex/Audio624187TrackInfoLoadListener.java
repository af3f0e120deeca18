package com.garlabex.alrimapourmonex;

final class Audio624187TrackInfoLoadListener implements HtmlInfoTask.DownloadListener
{
  final Audio624187 activity;
  final AudioItem item;
  
  Audio624187TrackInfoLoadListener(Audio624187 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackLoaded(StreamStatus streamstatus)
  {
    activity.showTrackInfo(item, streamstatus);
  }

  @Override
  public final void onLoadError(String s, int i)
  {
    // Only codes -3 and -1 keep the HTML in lastBadHtml. Other codes are ignored.
    if (i == -3 || i == -1)
    {
      activity.lastBadHtml = s;
    }
  }
}
