package com.mivorio.dev712667.app858675;

/**
 * Formats play times for the controls.
 */
final class TimeFormat {
    private TimeFormat() {
    }

    /**
     * Milliseconds as minutes and seconds, e.g. 83000 gives "1:23"; negative counts as 0.
     */
    static String format(int millis) {
        // Integer division drops part seconds, so 1999 gives "0:01".
        int seconds = Math.max(millis, 0) / 1000;
        // The US locale keeps the digits ASCII on every device.
        return String.format(java.util.Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
