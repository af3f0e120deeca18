/*
 * Ties one AudioItem to Audio624188 for an HtmlInfoTask. A loaded StreamStatus goes with that item
 * to showTrackInfo, and an error can only record the url.
 */
package com.garlabex.alrimapourmonex;

final class Audio624188TrackInfoLoadListener
  implements HtmlInfoTask.DownloadListener
{
  final Audio624188 activity;
  final AudioItem item;

  Audio624188TrackInfoLoadListener(Audio624188 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onLoadError(String url, int code)
  {
    // Only these two codes store the url. Every other code is dropped.
    if ((code == HtmlInfoTask.ERROR_NOT_STATUS) || (code == HtmlInfoTask.ERROR_UNREADABLE)) {
      this.activity.lastBadHtmlUrl = url;
    }
  }
  
  @Override
  public final void onTrackLoaded(StreamStatus status)
  {
    this.activity.showTrackInfo(this.item, status);
  }
}
