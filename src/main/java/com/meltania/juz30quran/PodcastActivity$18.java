package com.meltania.juz30quran;

import android.widget.Toast;

final class PodcastActivity$18 implements Runnable
{
  final Podcast38523 this$0;

  PodcastActivity$18(Podcast38523 activity)
  {
    this.this$0 = activity;
  }

  @Override
  public final void run()
  {
    // Dismisses dialog 3 before reporting the failure in a long toast.
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
