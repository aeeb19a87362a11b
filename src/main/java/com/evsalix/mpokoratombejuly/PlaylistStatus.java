/*
 * Lists each outcome of the playlist manager's work on the playlist file. Loading, expanding and
 * saving each have an in-progress value, a success value and an error value, and only loading and
 * expanding have a cancelled value.
 */
package com.evsalix.mpokoratombejuly;

/**
 * What the playlist manager last did with the playlist file. Stored by name in preferences.
 */
public enum PlaylistStatus {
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
