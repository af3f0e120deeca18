package com.garlabex.alrimapourmonex;

/**
 * Listener tied to one activity and one item; a loaded status is forwarded together with that
 * item.
 */
final class Audio624183$16 implements HtmlInfoTask.DownloadListener
{
	final Audio624183 audio;
	final AudioItem item;
	
	Audio624183$16(Audio624183 audio_, AudioItem item_)
	{
		this.audio = audio_;
		this.item = item_;
	}
	
    @Override
    public final void onTrackLoaded(StreamStatus result)
    {
    	this.audio.showTrackInfoDialog(this.item, result);
    }

	@Override
	public final void onLoadError(final String badHtml, final int error)
	{
		// Keep the returned content for these error codes
		if (error == -3 || error == -1)
		{
			// Only codes -3 and -1 overwrite lastBadHtml; other errors keep the earlier value.
			this.audio.lastBadHtml = badHtml;
		}
	}
}
