/*
 * Shows track info for an item that has no fetched metadata. It clears dialog 3 and any open
 * track-info dialog, then copies the item's title and description and blanks the other fields.
 * Finally it saves the fields, sets the showing flag and opens dialog 2.
 */
package com.mivorio.dev712667.app858675;

final class Audio432701ShowInfoRunnable implements Runnable
{

	final Audio432701 owner;
	final AudioItem item;
	
	Audio432701ShowInfoRunnable(Audio432701 audio, AudioItem item)
	{
		this.owner = audio;
		this.item = item;
	}
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.removeAnyExistingTrackInfoDialog();
		owner.updateTrackInfoString();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = owner.trackInfoAlbum = owner.trackInfoYear = owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		owner.saveTrackInfo();
		
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
