/*
 * Runnable that dismisses the owner's dialog 3 and then shows the unable_to_get_track_info string
 * to the user as a long toast.
 */
package com.mivorio.dev712667.app858675;

import android.widget.Toast;

final class Audio432701ErrorRunnable implements Runnable
{

	final Audio432701 owner;
	
	Audio432701ErrorRunnable(Audio432701 audio)
	{
		this.owner = audio;
	}
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
