package com.mivorio.dev712667.app858675;

/**
 * Callback for expanding one audio item; a result is passed to the activity, failures may keep the
 * URL whose status page failed.
 */
final class Audio432697$16 implements ItemCallbackHost.ItemCallback
{
   final Audio432697 this$0;
   final AudioItem val$item;

   Audio432697$16(Audio432697 paramAudio432697, AudioItem paramAudioItem)
   {
      this$0 = paramAudio432697;
      val$item = paramAudioItem;
   }

   @Override
   public final void onItemExpanded(ExpandedItem paramExpandedItem)
   {
      this$0.showTrackInfo(val$item, paramExpandedItem);
   }

   @Override
   public final void onFailure(String paramString, int paramInt)
   {
      // Codes -3 and -1 keep the failed URL; -2 is ignored. The fall-through into case -2 does
      // nothing more.
      switch (paramInt)
      {
      case -3:
      case -1:
         this$0.expandErrorMessage = paramString;
      case -2:
      }
   }
}
