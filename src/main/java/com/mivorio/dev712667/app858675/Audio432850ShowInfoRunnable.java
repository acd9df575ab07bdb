package com.mivorio.dev712667.app858675;

/**
 * Shows the track-info dialog with only the item's own title and description. It clears the other
 * fields, saves them through the owner and opens dialog 2 after removing dialog 3.
 */
final class Audio432850ShowInfoRunnable
    implements Runnable
{

    Audio432850ShowInfoRunnable(Audio432850 audio, AudioItem audioItem)
    {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        // Unlike the callback path, updateTrackInfoString runs here before the fields are filled
        // rather than after.
        owner.removeDialog(3);
        owner.removeAnyExistingTrackInfoDialog();
        owner.updateTrackInfoString();
        owner.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast are blanked so values left from an earlier track are
        // not saved or shown for this item.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.saveTrackInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audio432850 owner;
    final AudioItem item;
}
