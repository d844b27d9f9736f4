/*
 * Runnable that fills the owner's track-info fields from the item alone, blanking artist, album,
 * year and shoutcast, then resets scrolling and shows dialog 2.
 */
package com.valvotia.mp3;

final class NoTrackInfoRunnable implements Runnable 
{
	AudioItem item;
	Audio455088 owner;
	
	NoTrackInfoRunnable(Audio455088 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public final void run()
	{
		this.owner.removeDialog(3);
		// Both the task and the pending item are cleared, so no lookup state remains on the owner.
		this.owner.trackInfoTask = null;
		this.owner.pendingTrackInfoItem = null;
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
