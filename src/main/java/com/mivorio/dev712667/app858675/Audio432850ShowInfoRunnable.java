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
        // Unlike the callback path, updateTrackInfoString runs here before the fields are filled
        // rather than after.
        this$0.removeDialog(3);
        this$0.removeAnyExistingTrackInfoDialog();
        this$0.updateTrackInfoString();
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.saveTrackInfo();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    final Audio432850 this$0;
    final AudioItem item;
}
