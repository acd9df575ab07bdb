package com.mivorio.dev712667.app858675;

/**
 * A live stream's status as its server reports it: online, listener counts, bitrate and the title
 * on air.
 */
class ExpandedItem {
    /**
     * One shared instance; its fields must never be changed.
     */
    private static final ExpandedItem EMPTY = new ExpandedItem();

    int online;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    /**
     * Empty rather than null when no title is on air.
     */
    String infoText = "";

    /**
     * The one result that stands for "no status"; compared by identity.
     */
    static ExpandedItem empty() {
        return EMPTY;
    }

    String getInfoText() {
        return infoText;
    }
}
