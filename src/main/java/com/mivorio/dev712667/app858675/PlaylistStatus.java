package com.mivorio.dev712667.app858675;

/**
 * What a playlist manager is doing or last did. The managers keep it in their preferences as
 * name() and read it back with valueOf.
 */
public enum PlaylistStatus {
    /**
     * Kept in preferences by name, so renaming or removing a constant stops older saved values
     * reading back.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
