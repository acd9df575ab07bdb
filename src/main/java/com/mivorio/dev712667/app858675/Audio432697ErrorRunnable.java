package com.mivorio.dev712667.app858675;

import android.widget.Toast;

final class Audio432697$19 implements Runnable
{
   final Audio432697 this$0;

   Audio432697$19(Audio432697 paramAudio432697)
   {
      this$0 = paramAudio432697;
   }

   @Override
   public final void run()
   {
      this$0.removeDialog(3);
      Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
