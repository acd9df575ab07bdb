package com.mivorio.dev712667.app858675;

final class Audio432697$17 implements TrackInfoListener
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
      Audio432697.access$5300(this$0);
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
      Audio432697.access$5100(this$0);
      this$0.trackInfoShown = true;
      Audio432697.access$5500(this$0);
      this$0.showDialog(2);
   }
}
