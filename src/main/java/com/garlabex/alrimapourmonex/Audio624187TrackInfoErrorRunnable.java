/*
 * Runnable for a failed lookup on Audio624187. It changes no track info field and does not touch
 * pendingTask or pendingItem.
 */
package com.garlabex.alrimapourmonex;

import android.widget.Toast;

final class Audio624187TrackInfoErrorRunnable implements Runnable
{
  final Audio624187 activity;
  
  Audio624187TrackInfoErrorRunnable(Audio624187 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(3);
    // Dialog 3 is closed first, so no progress dialog remains.
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
