package com.garlabex.alrimapourmonex;

/**
 * Listens for the download of track info
 */
final class TrackInfoLoadListener implements HtmlInfoTask.DownloadListener {
	final Audio624186 activity;
	final AudioItem item;
	
	TrackInfoLoadListener(Audio624186 activity, AudioItem theItem) {
		this.activity = activity;
		item = theItem;
	}
	
	@Override
	public final void onTrackLoaded(StreamStatus streamStatus) {
		activity.showTrackInfoDialog(item, streamStatus);
	}
	
	@Override
	public final void onLoadError(String html, int httpResponseCode) {
		// Only these two codes keep the HTML on the activity. All other codes are ignored.
		if ( httpResponseCode == HtmlInfoTask.ERROR_NOT_STATUS ||
				httpResponseCode == HtmlInfoTask.ERROR_UNREADABLE ) {
			activity.lastBadHtml = html;
		}
	}
}
