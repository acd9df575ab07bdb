package com.mivorio.dev712667.app858675;

import android.widget.Toast;

final class Audio432704$19
    implements Runnable {
  final Audio432704 owner;

  Audio432704$19(Audio432704 owner) {
    this.owner = owner;
  }

  @Override
  public final void run() {
    this.owner.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
  }
}
