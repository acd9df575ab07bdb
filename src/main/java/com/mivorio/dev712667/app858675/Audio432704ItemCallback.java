package com.mivorio.dev712667.app858675;

/**
 * Passes a stream's expanded status to the screen and remembers the URL after some failures.
 */
final class Audio432704ItemCallback
  implements ItemCallbackHost.ItemCallback
{
  final Audio432704 owner;
  final AudioItem item;
  
  Audio432704ItemCallback(Audio432704 owner, AudioItem audioItem)
  {
    this.owner = owner;this.item = audioItem;
  }
  
  @Override
  public final void onItemExpanded(ExpandedItem expandedItem)
  {
    this.owner.showTrackInfo(this.item, expandedItem);
  }
  
  @Override
  public final void onFailure(String url, int code)
  {
    // Only codes -3 and -1 keep the URL whose status page failed; other error codes are ignored.
    switch (code)
    {
    case ItemCallbackHost.ERROR_UNREADABLE_PAGE: 
    case ItemCallbackHost.ERROR_NO_STATUS_PAGE: 
      this.owner.lastBadHtml = url;
      // An unreached server keeps no URL, so the stream is asked again next time.
      break;
    }
  }
}
