/*
 * Sends HtmlInfoTask results for its item back to Audio624184. A StreamStatus goes to
 * showTrackInfo, while an error shows nothing and may set lastBadHtmlUrl.
 */
package com.garlabex.alrimapourmonex;

/**
 * Listener tied to one activity and one item; a loaded status is forwarded together with that
 * item.
 */
final class Audio624184TrackInfoLoadListener implements HtmlInfoTask.DownloadListener
{
	final Audio624184 activity;
	final AudioItem item;
	
	Audio624184TrackInfoLoadListener(Audio624184 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
    @Override
    public final void onTrackLoaded(StreamStatus result)
    {
    	this.activity.showTrackInfo(this.item, result);
    }

	/**
	 * No dialog or toast comes from this path.
	 */
	@Override
	public final void onLoadError(final String url, final int error)
	{
		// Keep the stream URL for these error codes
		if (error == HtmlInfoTask.ERROR_NOT_STATUS || error == HtmlInfoTask.ERROR_UNREADABLE)
		{
			// Only these two codes overwrite lastBadHtmlUrl; other errors keep the earlier value.
			this.activity.lastBadHtmlUrl = url;
		}
	}
}
