package com.valvotia.mp3;

/**
 * Fills the track info of the activity from a looked-up {@link TrackInfo}
 * and shows the track info dialog.
 *
 */
final class TrackInfoReadyCallback implements InfoCallback {
	
	TrackInfoReadyCallback(final Audio455085 audioActivity,
						   final AudioItem audioItem)
	{
		super();
		this.item = audioItem;
		this.audio = audioActivity;
	}

	/*
	 * (non-Javadoc)
	 * @see com.valvotia.mp3.InfoCallback#onTrackInfo(com.valvotia.mp3.TrackInfo)
	 */
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		audio.removeDialog(3);
		audio.clearTrackInfo();
		this.audio.trackInfoTitle = this.item.title;
		// A null trackInfo leaves artist, album and year as empty strings rather than null.
		if (null != trackInfo) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			// if null, empty strings are okay
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		// The description always comes from the audio item, never from trackInfo.
		audio.trackInfoDescription = item.description;
		audio.setTrackInfo();
		audio.showingTrackInfo = true;
		audio.clearDialog();
		audio.showDialog(2);
	}
	
	private final AudioItem item;
	
	private final Audio455085 audio;
	
}
