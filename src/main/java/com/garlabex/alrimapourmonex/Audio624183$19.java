package com.garlabex.alrimapourmonex;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a long toast saying the track info could not be fetched.
 */
final class Audio624183$19 implements Runnable
{
	final Audio624183 audio;
	
	Audio624183$19(Audio624183 audio_)
	{
		this.audio = audio_;
	}
	
	@Override
	public final void run()
	{
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
