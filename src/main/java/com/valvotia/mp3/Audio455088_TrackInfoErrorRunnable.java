/*
 * Runnable that removes dialog 3 from its owner activity and shows the unable_to_get_track_info
 * string as a long toast.
 */
package com.valvotia.mp3;

import android.widget.Toast;

final class Audio455088_TrackInfoErrorRunnable implements Runnable 
{
	Audio455088 owner;
	Audio455088_TrackInfoErrorRunnable(Audio455088 owner)
	{
		this.owner = owner;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public final void run()
	{
		this.owner.removeDialog(3);
		
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
