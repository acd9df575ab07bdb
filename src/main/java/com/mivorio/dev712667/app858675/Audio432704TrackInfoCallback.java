/*
 * Receives the track info for one item and fills the owner's track info fields from it. Title and
 * description come from the item, and artist, album and year come from the result, or are empty
 * strings when the result is null. The fields are then saved and dialog 2 is shown.
 */
package com.mivorio.dev712667.app858675;

final class Audio432704TrackInfoCallback
    implements TrackInfoCallback {
  final Audio432704 owner;
  final AudioItem item;

  Audio432704TrackInfoCallback(Audio432704 owner, AudioItem audioItem) {
    this.owner = owner;
    this.item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    this.owner.removeDialog(3);
    this.owner.removeAnyExistingTrackInfoDialog();

    this.owner.trackInfoTitle = this.item.title;
    if (trackInfo != null) {
      this.owner.trackInfoArtist = trackInfo.artist;
      this.owner.trackInfoAlbum = trackInfo.album;
      this.owner.trackInfoYear = trackInfo.year;
    } else {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.saveTrackInfo();

    this.owner.showingTrackInfo = true;
    // The info string is rebuilt after every field has been assigned, so it reflects this item.
    this.owner.updateTrackInfoString();
    this.owner.showDialog(2);
  }
}
