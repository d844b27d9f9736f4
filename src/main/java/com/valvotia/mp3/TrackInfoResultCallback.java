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
		
		this.owner.clearTrackInfoState();
		
		this.owner.trackInfoTitle = this.item.title;
		
		// A null TrackInfo still opens the dialog, showing empty artist, album and year.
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
		this.owner.refreshTrackInfoViews();
		this.owner.showingTrackInfo = true;
		// All fields are set before the dialog is prepared and shown, so it is built from the new
		// values.
		this.owner.prepareTrackInfoDialog();
		this.owner.showDialog(2);
	}
}
