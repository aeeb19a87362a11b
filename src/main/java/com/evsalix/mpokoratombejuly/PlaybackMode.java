/*
 * Enum with a single constant, STREAM; no other mode exists.
 */
package com.evsalix.mpokoratombejuly;

/**
 * How the player gets a track. Stored by name in the default preferences.
 */
public enum PlaybackMode {
    STREAM
}
