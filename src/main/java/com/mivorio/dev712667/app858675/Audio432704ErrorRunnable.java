/*
 * Dismisses the owner's dialog with id 3 and shows a long toast saying track info could not be
 * fetched.
 */
package com.mivorio.dev712667.app858675;

import android.widget.Toast;

final class Audio432704ErrorRunnable
    implements Runnable {
  final Audio432704 owner;

  Audio432704ErrorRunnable(Audio432704 owner) {
    this.owner = owner;
  }

  @Override
  public final void run() {
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
