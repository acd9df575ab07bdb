package com.mivorio.dev712667.app858675;

/**
 * Forwards item expansion to the owning screen and records the page text only for failure codes -3
 * and -1.
 */
final class Audio432701ItemCallback
	implements ItemCallbackHost.ItemCallback
{

	final Audio432701 owner;
	final AudioItem item;
	
	Audio432701ItemCallback(Audio432701 audio, AudioItem item)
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
	public final void onFailure(String html, int code)
	{
		// Any other failure code is ignored and leaves lastBadHtml unchanged.
		if (code != -3 && code != -1)
		{
			return;
		}
		owner.lastBadHtml = html;
		
	}

}
