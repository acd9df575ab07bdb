package com.mivorio.dev712667.app858675;

/**
 * How the player gets its audio.
 */
enum PlayerType {
    /**
     * STREAM is the only way this enum offers.
     */
    STREAM
}
