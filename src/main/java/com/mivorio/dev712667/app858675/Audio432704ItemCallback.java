package com.mivorio.dev712667.app858675;

final class Audio432704$16
  implements ItemCallbackHost.ItemCallback
{
  final Audio432704 owner;
  final AudioItem item;
  
  Audio432704$16(Audio432704 owner, AudioItem audioItem)
  {
    this.owner = owner;this.item = audioItem;
  }
  
  @Override
  public final void onItemExpanded(ExpandedItem expandedItem)
  {
    this.owner.showTrackInfo(this.item, expandedItem);
  }
  
  @Override
  public final void onFailure(String html, int httpStatusCode)
  {
    // Only codes -3 and -1 keep the URL whose status page failed; other error codes are ignored.
    switch (httpStatusCode)
    {
    case -3: 
    case -1: 
      this.owner.lastBadHtml = html;
      break;
    }
  }
}
