/*
 * Passes HtmlInfoTask results for its item back to Audio624183. A StreamStatus goes to
 * showTrackInfoDialog, while an error shows nothing and may set lastBadHtmlUrl.
 */
package com.garlabex.alrimapourmonex;

/**
 * Listener tied to one activity and one item; a loaded status is forwarded together with that
 * item.
 */
final class Audio624183TrackInfoLoadListener implements HtmlInfoTask.DownloadListener
{
	final Audio624183 activity;
	final AudioItem item;
	
	Audio624183TrackInfoLoadListener(Audio624183 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
    @Override
    public final void onTrackLoaded(StreamStatus result)
    {
    	this.activity.showTrackInfoDialog(this.item, result);
    }

	/**
	 * No dialog or toast is shown from this path.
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
