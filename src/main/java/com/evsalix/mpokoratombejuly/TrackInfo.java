/*
 * Holds a lookup result. ShoutcastInfoTask fills the six figures from the status page; results
 * built any other way keep them at 0.
 */
package com.evsalix.mpokoratombejuly;

/**
 * What a track info lookup found: the song title and, for a live stream, the figures of its status
 * page. The screen compares a result with empty() by identity, so empty() is one shared instance.
 */
public class TrackInfo {

    /**
     * Every failed lookup returns this one instance. The constructor's null rule gives it the
     * title "".
     */
    private static final TrackInfo EMPTY = new TrackInfo(null);

    public int streamStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private final String songTitle;

    public TrackInfo(String songTitle) {
        // Mapping null to "" here is what keeps getSongTitle from ever returning null.
        this.songTitle = songTitle != null ? songTitle : "";
    }

    public static TrackInfo empty() {
        return EMPTY;
    }

    /**
     * Never null: "" when the title is unknown.
     */
    public String getSongTitle() {
        return songTitle;
    }
}
