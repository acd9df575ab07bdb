/*
 * Shows fetched track info for one item. It closes dialog 3 and any open track-info dialog, then
 * fills the activity's fields from the item's title and description plus the info's artist, album
 * and genre. Those three become empty strings when info is null. It then saves the fields,
 * rebuilds the info string and shows dialog 2.
 */
package com.mivorio.dev712667.app858675;

final class Audio432697TrackInfoCallback implements TrackInfoCallback
{
   final Audio432697 owner;
   final AudioItem item;

   Audio432697TrackInfoCallback(Audio432697 audio, AudioItem audioItem)
   {
      owner = audio;
      item = audioItem;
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
         owner.trackInfoGenre = info.genre;
      }
      else
      {
         owner.trackInfoArtist = "";
         owner.trackInfoAlbum = "";
         owner.trackInfoGenre = "";
      }
      owner.trackInfoComment = "";
      owner.trackInfoDescription = item.description;
      owner.saveTrackInfo();
      owner.trackInfoShown = true;
      owner.updateTrackInfoString();
      owner.showDialog(2);
   }
}
