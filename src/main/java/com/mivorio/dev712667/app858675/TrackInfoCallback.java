package com.mivorio.dev712667.app858675;

/**
 * Receives a track's tags on the main thread.
 */
interface TrackInfoCallback {
    /**
     * info carries "" for each tag the track lacks.
     */
    void onTrackInfo(TrackInfo info);
}
