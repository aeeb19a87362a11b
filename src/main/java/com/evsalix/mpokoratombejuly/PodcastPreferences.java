/*
 * Reads the user's chosen playback mode from the app's default shared preferences.
 */
package com.evsalix.mpokoratombejuly;

import android.content.Context;
import android.preference.PreferenceManager;

public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    public static PlaybackMode getPlaybackMode(Context context) {
        // When the key is unset this returns STREAM. A stored string that names no PlaybackMode
        // constant makes valueOf throw IllegalArgumentException.
        return PlaybackMode.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("playback_mode", PlaybackMode.STREAM.name()));
    }
}
