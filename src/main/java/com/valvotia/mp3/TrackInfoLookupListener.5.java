package com.valvotia.mp3;

/**
 * Ties a lookup callback to the owner and the item the lookup was started for.
 */
final class TrackInfoLookupListener implements TrackInfoLookup.LookupListener 
{

	Audio455088 owner;
	
	AudioItem item;
	
	TrackInfoLookupListener(Audio455088 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	// Callback
	@Override
	public final void onResult(LookupResult result)
	{
		this.owner.showTrackInfo(this.item, result);
	}
	
	// Error callback
	@Override
	public final void onError(String res, int status)
	{
		// Only statuses -3 and -1 keep the response text. Others are dropped.
		if (status == -3 || status == -1)
			this.owner.lastBadHtml = res;
	}
}
