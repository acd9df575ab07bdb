package com.mivorio.dev712667.app858675;

/**
 * Bridges item expansion results to the owning activity: on success it shows the expanded details
 * for the stored item, and on some failures it records the page URL.
 */
final class Audio432850ItemCallback
    implements ItemCallbackHost.ItemCallback
{

    Audio432850ItemCallback(Audio432850 audio, AudioItem audioItem)
    {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onItemExpanded(ExpandedItem expandedItem)
    {
        owner.showTrackInfo(item, expandedItem);
    }

    @Override
    public final void onFailure(String url, int code)
    {
        // ERROR_NOT_REACHED and any unlisted code return without recording anything; only
        // unreadable and no-status pages store the url in lastBadHtml.
        switch (code)
        {
        case ItemCallbackHost.ERROR_NOT_REACHED: 
        default:
            return;

        case ItemCallbackHost.ERROR_UNREADABLE_PAGE: 
        case ItemCallbackHost.ERROR_NO_STATUS_PAGE: 
            owner.lastBadHtml = url;
            break;
        }
    }

    final Audio432850 owner;
    final AudioItem item;
}
