/*
 * Leaves the track info fields, trackInfoTask and showingTrackInfo untouched; only dialog 3 and
 * the message change.
 */
package com.garlabex.alrimapourmonex;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a long toast saying the track info could not be fetched.
 */
final class Audio624184TrackInfoErrorRunnable implements Runnable
{
	final Audio624184 activity;
	
	Audio624184TrackInfoErrorRunnable(Audio624184 activity)
	{
		this.activity = activity;
	}
	
	@Override
	public final void run()
	{
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
