package com.valvotia.mp3;

import com.valvotia.mp3.TrackInfoLoadTask.LookupListener;

/**
 * Handles the TrackInfo lookup results for an audio item.
 *
 */
final class TrackInfoLookupListener implements LookupListener 
{
	TrackInfoLookupListener(final Audio455085 audioActivity,
							final AudioItem audioItem)
	{
		this.audio = audioActivity;
		this.item = audioItem;
	}

	/*
	 * (non-Javadoc)
	 * @see com.valvotia.mp3.TrackInfoLoadTask.LookupListener#onLookupResult(com.valvotia.mp3.LookupResult)
	 */
	@Override
	public final void onLookupResult(final LookupResult result) {
		// Forwards the result together with the item this listener was created for.
		audio.handleLookupResult(item, result);
	}

	/*
	 * (non-Javadoc)
	 * @see com.valvotia.mp3.TrackInfoLoadTask.LookupListener#onLookupError(java.lang.String, int)
	 */
	@Override
	public final void onLookupError(final String message,
									final int code)
	{
		// Only codes -1 and -3 keep the message in lastBadHtml; all other error codes are ignored.
		if (-1 == code || -3 == code) {
			audio.lastBadHtml = message;
		}
	}
	
	private final Audio455085 audio;
	private final AudioItem item;
	
} // end of TrackInfoLookupListener
