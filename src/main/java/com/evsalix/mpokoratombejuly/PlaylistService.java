package com.evsalix.mpokoratombejuly;

/**
 * Holds the listener of a live stream's status lookup.
 */
public interface PlaylistService {

    /**
     * onError gets the stream's uri as its message, with code -1 when the status page can't be
     * fetched and -3 when it can't be parsed; onResult follows with the empty result.
     */
    interface PlaylistListener extends TrackInfoTask.Callback {
        void onError(String message, int code);
    }
}
