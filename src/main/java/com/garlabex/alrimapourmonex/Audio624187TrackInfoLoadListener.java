/*
 * Sends the lookup result for one AudioItem back to Audio624187. Success goes to showTrackInfo
 * with that item, and failure shows nothing and may store the url.
 */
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
  public final void onTrackLoaded(StreamStatus streamStatus)
  {
    activity.showTrackInfo(item, streamStatus);
  }

  @Override
  public final void onLoadError(String url, int error)
  {
    // Only these two codes keep the URL in lastBadHtmlUrl. Other codes are ignored.
    if (error == HtmlInfoTask.ERROR_NOT_STATUS || error == HtmlInfoTask.ERROR_UNREADABLE)
    {
      activity.lastBadHtmlUrl = url;
    }
  }
}
