package com.mivorio.dev712667.app858675;

import android.content.Context;

/**
 * The user's player settings.
 */
final class PodcastPreferences {
    /**
     * Static helpers only; never instantiated.
     */
    private PodcastPreferences() {
    }

    /**
     * The app offers no other player kind, so every screen streams.
     */
    static PlayerType getPlayerType(Context context) {
        // The context is not read; every caller gets STREAM.
        return PlayerType.STREAM;
    }
}
