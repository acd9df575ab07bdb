package com.mivorio.dev712667.app858675;

/**
 * Callback run when track info arrives; it fills the info fields and shows dialog 2 in place of
 * dialog 3.
 */
final class Audio432850$17
    implements TrackInfoCallback
{

    Audio432850$17(Audio432850 audio, AudioItem audioitem)
    {
        this$0 = audio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        this$0.removeAnyExistingTrackInfoDialog();
        this$0.trackInfoTitle = item.title;
        // Null track info still shows the dialog, with empty artist, album and year and the item's
        // own title and description.
        if (trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.saveTrackInfo();
        this$0.showingTrackInfo = true;
        this$0.updateTrackInfoString();
        // The fields are all set before showDialog so the dialog reads complete values.
        this$0.showDialog(2);
    }

    final Audio432850 this$0;
    final AudioItem item;
}
