/*
 * Runnable that closes the activity's dialog 3 and shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.mivorio.dev712667.app858675;

import android.widget.Toast;

final class Audio432697ErrorRunnable implements Runnable
{
   final Audio432697 owner;

   Audio432697ErrorRunnable(Audio432697 audio)
   {
      owner = audio;
   }

   @Override
   public final void run()
   {
      owner.removeDialog(3);
      Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
