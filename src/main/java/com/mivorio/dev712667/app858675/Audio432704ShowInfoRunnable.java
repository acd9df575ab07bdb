/*
 * Replaces any open track info dialog with one built only from the item's title and description.
 * It clears the artist, album, year and shoutcast fields, saves the fields and then shows dialog
 * 2.
 */
package com.mivorio.dev712667.app858675;

final class Audio432704ShowInfoRunnable
  implements Runnable
{
  final Audio432704 owner;
  final AudioItem item;
  
  Audio432704ShowInfoRunnable(Audio432704 owner, AudioItem audioItem)
  {
    this.owner = owner;
    this.item = audioItem;
  }
  
  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    this.owner.removeAnyExistingTrackInfoDialog();
    
    // This call runs before the fields below are assigned, so it works from the values already
    // held by the owner.
    this.owner.updateTrackInfoString();
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.saveTrackInfo();
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
