package com.mivorio.dev712667.app858675;

/**
 * Fallback that shows the info dialog with only the item's title and description.
 */
final class Audio432850$18
    implements Runnable
{

    Audio432850$18(Audio432850 audio, AudioItem audioitem)
    {
        this$0 = audio;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Unlike the callback path, access$5500 runs here before the fields are filled rather than
        // after.
        this$0.removeDialog(3);
        Audio432850.access$5300(this$0);
        Audio432850.access$5500(this$0);
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        Audio432850.access$5100(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    final Audio432850 this$0;
    final AudioItem item;
}
