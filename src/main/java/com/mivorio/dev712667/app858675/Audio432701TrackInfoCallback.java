/*
 * Receives fetched metadata for one item and displays it. After clearing dialog 3 and any
 * track-info dialog, it fills the owner's fields from the item and the info, saves them, refreshes
 * the info string and opens dialog 2. A null info gives empty artist, album and year instead of
 * failing.
 */
package com.mivorio.dev712667.app858675;

final class Audio432701TrackInfoCallback implements TrackInfoCallback
{

	final Audio432701 owner;
	final AudioItem item;
	
	Audio432701TrackInfoCallback(Audio432701 audio, AudioItem item)
	{
		this.owner = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		owner.removeDialog(3);
		owner.removeAnyExistingTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		if (info != null)
		{
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		}
		else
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

}
