package com.mivorio.dev712667.app858675;

/**
 * Tags read from a track; "" where the track has none.
 */
class TrackInfo {
    /**
     * Empty rather than null, so any field can be shown without a check.
     */
    String title = "";
    String artist = "";
    String album = "";
    String year = "";
    String genre = "";
}
