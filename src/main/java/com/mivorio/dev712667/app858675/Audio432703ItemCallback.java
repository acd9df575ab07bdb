package com.mivorio.dev712667.app858675;

/**
 * Forwards item expansion to the owning screen and records the stream URL only for failure codes -3
 * and -1.
 */
final class Audio432703ItemCallback
	implements ItemCallbackHost.ItemCallback
{
	final Audio432703 owner;
	final AudioItem item;
	
	Audio432703ItemCallback(Audio432703 audio, AudioItem item)
	{
		this.owner = audio;
		this.item = item;
	}

	@Override
	public final void onItemExpanded(ExpandedItem expandedItem)
	{
		owner.showTrackInfo(item, expandedItem);
	}

	@Override
	public final void onFailure(String url, int code)
	{
		// Any other failure code is ignored and leaves lastBadHtml unchanged.
		if (code != ItemCallbackHost.ERROR_UNREADABLE_PAGE && code != ItemCallbackHost.ERROR_NO_STATUS_PAGE)
		{
			return;
		}
		owner.lastBadHtml = url;
		
	}
}
