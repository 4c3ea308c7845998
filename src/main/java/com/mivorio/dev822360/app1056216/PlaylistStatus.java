package com.mivorio.dev822360.app1056216;

/**
 * Where a PlaylistManager stands: its last load, expand or save and how it ended. The managers keep
 * its name in their shared preferences and send it with their broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
