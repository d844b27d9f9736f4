package com.valvotia.mp3;

/**
 * Ties a lookup callback to the owner and the item the lookup was started for.
 */
final class Audio455088_TrackInfoLookupListener implements TrackInfoLoadTask.LookupListener 
{

	Audio455088 owner;
	
	AudioItem item;
	
	Audio455088_TrackInfoLookupListener(Audio455088 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	// Callback
	@Override
	public final void onLookupResult(LookupResult result)
	{
		this.owner.showTrackInfo(this.item, result);
	}
	
	// Error callback
	@Override
	public final void onLookupError(String uri, int status)
	{
		// Only statuses -3 and -1 keep the stream's uri. Others are dropped.
		if (status == -3 || status == -1)
			this.owner.lastBadHtml = uri;
	}
}
