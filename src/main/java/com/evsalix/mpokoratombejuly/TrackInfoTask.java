/*
 * An abstract AsyncTask base whose subclasses supply doInBackground and may call readTitle to turn
 * a prepared MediaMetadataRetriever into a TrackInfo. onPostExecute then forwards that TrackInfo
 * to the callback given at construction.
 */
package com.evsalix.mpokoratombejuly;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Looks up a track's info off the main thread and hands the result to the callback on the main
 * thread. A cancelled task reports nothing.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, TrackInfo> {

    public interface Callback {
        void onResult(TrackInfo result);
    }

    private final Callback callback;

    protected TrackInfoTask(Callback callback) {
        this.callback = callback;
    }

    /**
     * The title embedded in the retriever's data source as a result, or the empty result when the
     * file has none. The retriever is released either way.
     */
    static TrackInfo readTitle(MediaMetadataRetriever retriever) {
        try {
            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            // A null title and a zero-length title both map to TrackInfo.empty(), so no TrackInfo
            // is ever built from a blank title.
            return title != null && title.length() > 0 ? new TrackInfo(title) : TrackInfo.empty();
        } finally {
            // This runs in finally, so the retriever is released even when extractMetadata throws.
            // A failure to release is only printed and does not replace the result already chosen.
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo result) {
        callback.onResult(result);
    }
}
