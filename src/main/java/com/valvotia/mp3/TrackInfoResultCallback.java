/*
 * Callback that, when track info arrives, removes dialog 3, takes title and description from the
 * item and artist, album and year from the result, stores them on the owner, then shows dialog 2.
 */
package com.valvotia.mp3;

final class TrackInfoResultCallback implements InfoCallback
{		
	Audio455088 owner;
	AudioItem item;
	
	TrackInfoResultCallback(Audio455088 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public final void onTrackInfo(TrackInfo ti)
	{
		this.owner.removeDialog(3);
		
		this.owner.trackInfoTask = null;
		
		this.owner.trackInfoTitle = this.item.title;
		
		// A null result blanks artist, album and year, so values from an earlier lookup are not
		// shown.
		if (ti != null)
		{
			this.owner.trackInfoArtist = ti.artist;
			this.owner.trackInfoAlbum = ti.album;
			this.owner.trackInfoYear = ti.year;
		}
		else
		{
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		// The lookup is over, so the pending item is cleared before the dialog is shown from the
		// new values.
		this.owner.pendingTrackInfoItem = null;
		this.owner.showDialog(2);
	}
}
