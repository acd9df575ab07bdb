package com.mivorio.dev712667.app858675;

final class Audio432697$17 implements TrackInfoCallback
{
   final Audio432697 this$0;
   final AudioItem val$item;

   Audio432697$17(Audio432697 paramAudio432697, AudioItem paramAudioItem)
   {
      this$0 = paramAudio432697;
      val$item = paramAudioItem;
   }

   @Override
   public final void onTrackInfo(TrackInfo paramTrackInfo)
   {
      this$0.removeDialog(3);
      this$0.removeAnyExistingTrackInfoDialog();
      this$0.trackInfoTitle = val$item.title;
      // Without track info the artist, album and genre become empty strings so the dialog shows
      // blanks instead of stale values.
      if (paramTrackInfo != null)
      {
         this$0.trackInfoArtist = paramTrackInfo.artist;
         this$0.trackInfoAlbum = paramTrackInfo.album;
         this$0.trackInfoGenre = paramTrackInfo.genre;
      }
      else
      {
         this$0.trackInfoArtist = "";
         this$0.trackInfoAlbum = "";
         this$0.trackInfoGenre = "";
      }
      this$0.trackInfoComment = "";
      this$0.trackInfoDescription = val$item.description;
      this$0.saveTrackInfo();
      this$0.trackInfoShown = true;
      this$0.updateTrackInfoString();
      this$0.showDialog(2);
   }
}
