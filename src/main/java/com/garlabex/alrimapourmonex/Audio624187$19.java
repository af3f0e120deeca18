package com.garlabex.alrimapourmonex;

import android.widget.Toast;

final class Audio624187$19 implements Runnable
{
  final Audio624187 this$0;
  
  Audio624187$19(Audio624187 audio)
  {
    this$0 = audio;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    // A duration of 1 equals Toast.LENGTH_LONG. Dialog 3 is closed first, so no progress dialog
    // remains.
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
