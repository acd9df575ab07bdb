package com.mivorio.dev712667.app858675;

/**
 * Callback for expanding one audio item; a result is passed to the activity, failures may keep the
 * URL whose status page failed.
 */
final class Audio432697ItemCallback implements ItemCallbackHost.ItemCallback
{
   final Audio432697 owner;
   final AudioItem item;

   Audio432697ItemCallback(Audio432697 audio, AudioItem audioItem)
   {
      owner = audio;
      item = audioItem;
   }

   @Override
   public final void onItemExpanded(ExpandedItem expandedItem)
   {
      // The dialog work itself is posted to the handler by showTrackInfo.
      owner.showTrackInfo(item, expandedItem);
   }

   @Override
   public final void onFailure(String url, int code)
   {
      // Codes -3 and -1 keep the failed URL; -2 is ignored. The fall-through into case -2 does
      // nothing more.
      switch (code)
      {
      case ItemCallbackHost.ERROR_UNREADABLE_PAGE:
      case ItemCallbackHost.ERROR_NO_STATUS_PAGE:
         owner.lastBadHtml = url;
      // An unreached server keeps no URL, so the next request for this stream is tried again.
      case ItemCallbackHost.ERROR_NOT_REACHED:
      }
   }
}
