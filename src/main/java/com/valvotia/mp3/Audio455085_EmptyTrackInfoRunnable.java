package com.valvotia.mp3;

/**
 * Shows the track info dialog with only the title and description of the
 * audio item, the other track info left empty.
 *
 */
final class Audio455085_EmptyTrackInfoRunnable extends Object implements Runnable
{
	Audio455085_EmptyTrackInfoRunnable(final Audio455085 audioActivity,
						   final AudioItem audioItem)
	{
		super();
		this.item = audioItem;
		this.audio = audioActivity;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		// Dialog 3 is removed before the fields are reset and dialog 2 is shown.
		this.audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.clearDialog();
		// Only title and description are filled; the other fields are blanked so no earlier values
		// remain.
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = item.description;
		this.audio.setTrackInfo();
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
	
	private final AudioItem item;
	private final Audio455085 audio;
	
}
