/*
 * Fetches the title for a single URL on the background thread. It points a new retriever at the
 * URL with an empty header map and lets readTitle read the title and release the retriever.
 */
package com.evsalix.mpokoratombejuly;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the title embedded in a file at a URL.
 */
public class UrlInfoTask extends TrackInfoTask<String> {

    public UrlInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            // Only uris[0] is used, so any further parameters are ignored.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return readTitle(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return TrackInfo.empty();
        }
    }
}
