/*
 * Reports a failed track info lookup on a Podcast38523 screen: it removes dialog 3 and shows a
 * long unable-to-get-track-info toast.
 */
package com.meltania.juz30quran;

import android.widget.Toast;

final class PodcastActivityTrackInfoErrorTask implements Runnable
{
  final Podcast38523 podcast;

  PodcastActivityTrackInfoErrorTask(Podcast38523 activity)
  {
    this.podcast = activity;
  }

  @Override
  public final void run()
  {
    this.podcast.removeDialog(3);
    Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
