/*
 * Runnable for a failed lookup on Audio624188. It closes dialog 3 and shows
 * unable_to_get_track_info as a long toast.
 */
package com.garlabex.alrimapourmonex;

import android.widget.Toast;

final class Audio624188TrackInfoErrorRunnable
  implements Runnable
{
  final Audio624188 activity;

  Audio624188TrackInfoErrorRunnable(Audio624188 activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void run()
  {
    // Track info fields are left unchanged. Only the dialog is closed and the message shown.
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
