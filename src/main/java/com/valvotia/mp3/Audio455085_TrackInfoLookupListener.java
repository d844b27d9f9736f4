package com.valvotia.mp3;

import com.valvotia.mp3.TrackInfoLoadTask.LookupListener;

/**
 * Handles the TrackInfo lookup results for an audio item.
 *
 */
final class Audio455085_TrackInfoLookupListener implements LookupListener 
{
	Audio455085_TrackInfoLookupListener(final Audio455085 audioActivity,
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
	public final void onLookupError(final String uri,
									final int code)
	{
		// Only codes -1 and -3 keep the uri in lastBadHtml; all other error codes are ignored.
		if (-1 == code || -3 == code) {
			audio.lastBadHtml = uri;
		}
	}
	
	private final Audio455085 audio;
	private final AudioItem item;
	
} // end of Audio455085_TrackInfoLookupListener
