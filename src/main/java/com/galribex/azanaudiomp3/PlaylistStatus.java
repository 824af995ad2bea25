package com.galribex.azanaudiomp3;

/**
 * Steps of Audio75084_PlaylistManager's work. The manager stores the constant's name in its
 * preferences and sends it as the STATUS extra; readers parse it back with valueOf.
 */
public enum PlaylistStatus {
    UNKNOWN,

    LOADING,
    // Loaded from a file no older than the requested maximum age
    FRESH,
    // The file exists but is older than the requested maximum age
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,

    EXPANDING,
    EXPANDED,
    CANCELLED_EXPANDING,
    ERROR_EXPANDING,

    SAVING,
    SAVED,
    ERROR_SAVING
}
