package com.garlabex.alrimapourmonex;

import android.widget.Toast;

/**
 * Pops up a toast to indicate that track information cannot be obtained.
 */
final class TrackInfoErrorRunnable implements Runnable {
	final Audio624186 activity;
	
	TrackInfoErrorRunnable(Audio624186 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		// Dialog 3 is removed first, as the other track-info handlers do before showing their
		// result.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
