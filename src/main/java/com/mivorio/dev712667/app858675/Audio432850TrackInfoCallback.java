package com.mivorio.dev712667.app858675;

/**
 * Receives looked-up track info for an item and fills the owner's track-info fields from it. It
 * then saves them, flags the dialog as showing and opens dialog 2 after removing dialog 3.
 */
final class Audio432850TrackInfoCallback
    implements TrackInfoCallback
{

    Audio432850TrackInfoCallback(Audio432850 audio, AudioItem audioItem)
    {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        owner.removeAnyExistingTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with the artist, album and year blanked so that
        // older values are not carried over.
        if (trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.saveTrackInfo();
        owner.showingTrackInfo = true;
        owner.updateTrackInfoString();
        owner.showDialog(2);
    }

    final Audio432850 owner;
    final AudioItem item;
}
