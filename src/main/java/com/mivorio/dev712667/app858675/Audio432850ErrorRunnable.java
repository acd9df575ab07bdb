/*
 * Runnable for a failed track-info request: it removes dialog 3 and shows a long toast on the
 * owning activity.
 */
package com.mivorio.dev712667.app858675;

import android.widget.Toast;

final class Audio432850ErrorRunnable
    implements Runnable
{

    Audio432850ErrorRunnable(Audio432850 audio)
    {
        owner = audio;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio432850 owner;
}
