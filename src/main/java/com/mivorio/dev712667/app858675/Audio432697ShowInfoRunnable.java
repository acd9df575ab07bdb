/*
 * Runnable that replaces dialog 3 with track-info dialog 2, using only the item's title and
 * description and clearing artist, album, genre and comment. updateTrackInfoString runs before
 * these fields are assigned, and the fields are saved before the dialog shows.
 */
package com.mivorio.dev712667.app858675;

final class Audio432697ShowInfoRunnable
   implements Runnable
{
   final Audio432697 owner;
   final AudioItem item;

   Audio432697ShowInfoRunnable(Audio432697 audio, AudioItem audioItem)
   {
      owner = audio;
      item = audioItem;
   }

   @Override
   public final void run()
   {
      owner.removeDialog(3);
      owner.removeAnyExistingTrackInfoDialog();
      owner.updateTrackInfoString();
      owner.trackInfoTitle = item.title;
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoGenre = "";
      owner.trackInfoComment = "";
      owner.trackInfoDescription = item.description;
      owner.saveTrackInfo();
      owner.trackInfoShown = true;
      owner.showDialog(2);
   }
}
