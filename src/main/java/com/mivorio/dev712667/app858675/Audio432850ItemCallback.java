package com.mivorio.dev712667.app858675;

/**
 * Callback for loading one playlist item; it hands the ready item back to the activity with the
 * item it was created for.
 */
final class Audio432850$16
    implements ItemCallbackHost.ItemCallback
{

    Audio432850$16(Audio432850 audio, AudioItem audioitem)
    {
        this$0 = audio;
        item = audioitem;
    }

    @Override
    public final void onItemExpanded(ExpandedItem playlistitem)
    {
        this$0.showTrackInfo(item, playlistitem);
    }

    @Override
    public final void onFailure(String s, int i)
    {
        // Only codes -1 and -3 record the path in lastBadHtml; -2 and every other code are
        // ignored.
        switch (i)
        {
        case -2: 
        default:
            return;

        case -3: 
        case -1: 
            this$0.lastBadHtml = s;
            break;
        }
    }

    final Audio432850 this$0;
    final AudioItem item;
}
