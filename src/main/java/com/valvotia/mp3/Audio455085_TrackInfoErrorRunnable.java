package com.valvotia.mp3;

import android.widget.Toast;

/**
 * Closes the progress dialog and tells the user that the track info
 * could not be retrieved.
 *
 */
final class Audio455085_TrackInfoErrorRunnable extends Object implements Runnable {
	
	Audio455085_TrackInfoErrorRunnable(final Audio455085 audioActivity)
	{
		super();
		this.audio = audioActivity;
	}
	
	/*
	 * (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run()
	{
		// Dialog 3 is removed first. Toast.makeText needs a thread with a Looper.
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
	private final Audio455085 audio;

}
