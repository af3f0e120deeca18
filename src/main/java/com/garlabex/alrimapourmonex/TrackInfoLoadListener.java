package com.garlabex.alrimapourmonex;

/**
 * Listens for the download of track info
 */
final class TrackInfoLoadListener implements HtmlInfoTask.DownloadListener {
	final Audio624186 activity;
	final AudioItem item;
	
	TrackInfoLoadListener(Audio624186 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackLoaded(StreamStatus streamStatus) {
		activity.showTrackInfoDialog(item, streamStatus);
	}
	
	@Override
	public final void onLoadError(String url, int error) {
		// Only these two codes keep the url on the activity. All other codes are ignored.
		if ( error == HtmlInfoTask.ERROR_NOT_STATUS ||
				error == HtmlInfoTask.ERROR_UNREADABLE ) {
			activity.lastBadHtmlUrl = url;
		}
	}
}
