/*
 * doInBackground fetches and parses the status page off the main thread. It never throws for a
 * failed lookup: it records the failure in errorCode and keeps the uri in streamUri.
 * onPostExecute, on the main thread, reads those two fields and reports the error first. It then
 * leaves delivery of the result to TrackInfoTask's onPostExecute.
 */
package com.evsalix.mpokoratombejuly;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status page, "<stream uri>/7.html", whose body is
 * "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle";
 * the song title may itself hold commas. On failure the listener gets onError with the stream's
 * uri (code -1: not fetched, -3: not parsed), then onResult with the empty result.
 */
public class ShoutcastInfoTask extends TrackInfoTask<String> {

    /**
     * onError gets the stream's uri as its message, with code -1 when the status page can't be
     * fetched and -3 when it can't be parsed; onResult follows with the empty result.
     */
    public interface Listener extends TrackInfoTask.Callback {
        void onError(String message, int code);
    }

    /**
     * Used for both connecting and reading, so a silent server fails the lookup within about 5
     * seconds of each.
     */
    private static final int TIMEOUT_MILLISECS = 5000;

    private final Listener listener;
    private String streamUri;
    /**
     * 0 means success. Only doInBackground sets it, to -1 or -3. An AsyncTask executes once, so no
     * value carries over from an earlier run.
     */
    private int errorCode;

    public ShoutcastInfoTask(Listener listener) {
        super(listener);
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        // Needs at least one uri, and only the first is read.
        streamUri = uris[0];
        String page;
        try {
            // The page address is the normalized stream uri with "/7.html" appended. Any
            // IOException becomes code -1.
            page = fetch(AudioItem.normalizeUri(streamUri) + "/7.html");
        } catch (IOException e) {
            e.printStackTrace();
            errorCode = -1;
            return TrackInfo.empty();
        }
        // Both tags must be present and in order. A page missing either, or with them reversed,
        // gives no fields and so code -3.
        int start = page.indexOf("<body>");
        int end = page.indexOf("</body>");
        // start + 6 skips the six characters of "<body>". The limit of 7 keeps later commas in the
        // title, so "5,1,9,100,4,128,Artist, Song" gives the title "Artist, Song".
        String[] fields = start >= 0 && end > start ? page.substring(start + 6, end).split(",", 7) : new String[0];
        // A body of six or fewer fields counts as a parse failure.
        if (fields.length < 7) {
            errorCode = -3;
            return TrackInfo.empty();
        }
        try {
            // The title is trimmed. Each of the six figures must parse as an int; otherwise the
            // whole result is dropped for the empty one with code -3.
            TrackInfo result = new TrackInfo(fields[6].trim());
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.streamStatus = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
            return result;
        } catch (NumberFormatException e) {
            errorCode = -3;
            return TrackInfo.empty();
        }
    }

    /**
     * Stream servers send the status page, rather than the stream, to a browser's user agent.
     */
    private static String fetch(String pageUrl) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(pageUrl).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLISECS);
            connection.setReadTimeout(TIMEOUT_MILLISECS);
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Any status other than 200 becomes an IOException, which doInBackground turns into
            // code -1.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + pageUrl);
            }
            InputStream in = connection.getInputStream();
            // The body is decoded as UTF-8 whatever charset the server declares.
            Reader reader = new InputStreamReader(in, "UTF-8");
            StringBuilder page = new StringBuilder();
            char[] buffer = new char[1024];
            int count;
            while ((count = reader.read(buffer)) != -1) {
                page.append(buffer, 0, count);
            }
            reader.close();
            return page.toString();
        } finally {
            // disconnect runs on every path, including after a non-200 status or a read failure.
            connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(TrackInfo result) {
        // The error is sent before super.onPostExecute, so the listener hears of it before the
        // empty result arrives.
        if (errorCode != 0) {
            listener.onError(streamUri, errorCode);
        }
        super.onPostExecute(result);
    }
}
