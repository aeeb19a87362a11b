/*
 * Holds one playlist's tracks, metadata and play modes, and moves through them. A Playlist is made
 * either by PlaylistExpander.build from the app's track arrays, which expands .m3u and .pls files
 * on the way, or from a PlaylistFile loaded from private storage; PlaylistFile.write saves one
 * through toJson. next and previous turn the current index into a play position with positionOf
 * and atPosition, which in SHUFFLE mode go through shuffleOrder and redraw it whenever its size no
 * longer matches items.
 */
package com.evsalix.mpokoratombejuly;

import android.content.Context;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The tracks of one screen, with the current index and the play order. The screen and the audio
 * service share one instance once the service holds the same list (isSameAs), so index and mode
 * changes made on either side show on both.
 */
public class Playlist {

    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    /**
     * AUTOMATIC: playlist-file entries are replaced by their tracks when the list is expanded.
     */
    public enum ExpandMode {
        AUTOMATIC
    }

    /**
     * MANUAL is a user's next; AUTOMATIC is the player moving on at the end of a track, which
     * repeats the track in ONE_TRACK mode.
     */
    public enum AdvanceMode {
        MANUAL, AUTOMATIC
    }

    public String name;
    public String id;
    public String ownerClass;
    public String assetFolder;
    public String description;
    public String artist;
    public String category;
    public String coverArt;
    public PlaylistExpander.Source source;
    public List<AudioItem> items = new ArrayList<>();
    /**
     * A permutation of 0..size-1 in which position p plays items[shuffleOrder[p]]. It is null
     * until the first shuffle and is never saved, so each load or build in SHUFFLE mode draws a
     * new one.
     */
    public List<Integer> shuffleOrder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    /**
     * Neither playerState nor currentIndex is written by toJson, so a list read back starts
     * Stopped with no current track.
     */
    public AudioService.State playerState = AudioService.State.Stopped;
    /**
     * -1 means no current track; setCurrentIndex stores any value unchecked, and getCurrentItem
     * returns null for any out-of-range one.
     */
    private int currentIndex = -1;

    /**
     * Only build uses this empty constructor, and it then sets every field itself.
     */
    private Playlist() {
    }

    /**
     * Builds the list that a loaded playlist file holds.
     */
    public Playlist(PlaylistFile file, Context context) throws IOException {
        try {
            JSONObject json = file.json;
            // optString with a null fallback turns absent keys into null, which matches toJson
            // leaving null fields out.
            id = json.optString("id", null);
            name = json.optString("name", null);
            ownerClass = json.optString("ownerClass", null);
            assetFolder = json.optString("assetFolder", null);
            description = json.optString("description", null);
            artist = json.optString("artist", null);
            category = json.optString("category", null);
            coverArt = json.optString("coverArt", null);
            // source is optional because toJson omits it when null; the three mode fields must be
            // present.
            if (json.has("source")) {
                source = PlaylistExpander.Source.valueOf(json.getString("source"));
            }
            // A missing key throws JSONException and an unknown name throws
            // IllegalArgumentException from valueOf; both become the IOException below.
            shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            expandMode = ExpandMode.valueOf(json.getString("expandMode"));
            JSONArray array = json.getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject entry = array.getJSONObject(i);
                // Only type is required per item; uri, title, description, album, artist and year
                // may be absent.
                AudioItem item = new AudioItem(AudioItem.Type.valueOf(entry.getString("type")),
                        entry.optString("uri", null), entry.optString("title", null),
                        entry.optString("description", null));
                item.album = entry.optString("album", null);
                item.artist = entry.optString("artist", null);
                item.year = entry.optString("year", null);
                items.add(item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Bad playlist file", e);
        }
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            shuffle();
        }
    }

    private JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // org.json's put with a null value removes the key, so null fields never appear in the
        // file.
        json.put("id", id);
        json.put("name", name);
        json.put("ownerClass", ownerClass);
        json.put("assetFolder", assetFolder);
        json.put("description", description);
        json.put("artist", artist);
        json.put("category", category);
        json.put("coverArt", coverArt);
        json.put("source", source != null ? source.name() : null);
        json.put("shuffleMode", shuffleMode.name());
        json.put("repeatMode", repeatMode.name());
        json.put("expandMode", expandMode.name());
        JSONArray array = new JSONArray();
        for (AudioItem item : items) {
            JSONObject entry = new JSONObject();
            entry.put("type", item.type.name());
            entry.put("uri", item.uri);
            entry.put("title", item.title);
            entry.put("album", item.album);
            entry.put("artist", item.artist);
            entry.put("year", item.year);
            entry.put("description", item.description);
            array.put(entry);
        }
        json.put("items", array);
        return json;
    }

    /**
     * The shared lists are changed on the main thread only; this throws anywhere else.
     */
    public static void verifyState() {
        // This also fails on threads without a Looper, since myLooper is then null.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Playlists are shared with the audio service on the main thread");
        }
    }

    /**
     * True when any of this app's track entries is a playlist file, which only expansion can turn
     * into tracks.
     */
    public static boolean isExpandable(Context context) {
        // Each type name goes through typeOf, so an unknown name throws IllegalArgumentException
        // instead of counting as not expandable.
        for (String type : context.getResources().getStringArray(R.array.Audio547778_track_types)) {
            if (PlaylistExpander.typeOf(type) == AudioItem.Type.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        // The initial -1 is never reported as current, even when -1 is passed in.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getTrackUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * The same list, whatever its current index, modes or player state.
     */
    public boolean isSameAs(Playlist other) {
        // Identity is the id alone: two lists with null ids count as the same, and build sets id
        // to name when none was given.
        return other != null && ObjectUtils.equal(id, other.id);
    }

    /**
     * Draws a new play order.
     */
    public void shuffle() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    /**
     * Moves to the next track in play order and returns its index. At the end of the order it
     * wraps in ALL_TRACKS mode; otherwise it stays and returns -1. An automatic advance in
     * ONE_TRACK mode stays on the current track.
     */
    public int next(AdvanceMode mode) {
        if (items.isEmpty()) {
            return -1;
        }
        // The repeat applies only while a track is current; with none, an automatic advance moves
        // on as usual.
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        // positionOf(-1) is -1 in both modes, so with no current track next starts at position 0.
        // Sequential, 3 items, current 2: position 3 passes the end, giving -1 with currentIndex
        // kept at 2, unless ALL_TRACKS wraps to 0. Shuffled [2,0,1], current 0: position 1 becomes
        // 2, so index 1 plays.
        int position = positionOf(currentIndex) + 1;
        if (position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            position = 0;
        }
        currentIndex = atPosition(position);
        return currentIndex;
    }

    /**
     * Moves to the previous track in play order and returns its index. Before the first track it
     * wraps to the last in ALL_TRACKS mode, and otherwise stays on the first.
     */
    public int previous() {
        if (items.isEmpty()) {
            return -1;
        }
        int position = positionOf(currentIndex) - 1;
        if (position < 0) {
            // With no current track the position is -2, so this lands on position 0 even in
            // ALL_TRACKS; only from the first position does ALL_TRACKS wrap to size-1.
            position = (repeatMode == RepeatMode.ALL_TRACKS && currentIndex != -1) ? items.size() - 1 : 0;
        }
        currentIndex = atPosition(position);
        return currentIndex;
    }

    private boolean isShuffled() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return false;
        }
        // A size change since the last draw replaces the whole order with a new random one instead
        // of extending it.
        if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
            shuffle();
        }
        return true;
    }

    private int positionOf(int index) {
        // Sequential mode maps valid indexes to themselves and anything else to -1; indexOf gives
        // -1 for an index that is not in the order.
        return isShuffled() ? shuffleOrder.indexOf(index) : (isValidIndex(index) ? index : -1);
    }

    private int atPosition(int position) {
        // position must lie in 0..size-1; next and previous pass only such values.
        return isShuffled() ? shuffleOrder.get(position) : position;
    }

    /**
     * Builds a playlist from the four track arrays. setTracks takes the entries as they are;
     * expand replaces each playlist-file entry (an .m3u or .pls in assets or at a URL) by the
     * tracks it lists. The manager runs expand on its worker thread, so it can be cancelled.
     */
    public static class PlaylistExpander {

        public enum Source {
            RESOURCES
        }

        public enum ExpanderState {
            PENDING, RUNNING, DONE, CANCELLED
        }

        /**
         * Playlist files in assets are read through the application context, which the screen's
         * expander brings before the manager expands.
         */
        private static Context appContext;

        /**
         * Matches .pls lines case-insensitively: "Title2=Intro" gives key Title, number 2 and
         * value Intro.
         */
        private static final Pattern PLS_LINE = Pattern.compile("(?i)^(File|Title|Length)(\\d+)=(.*)$");

        public String id;
        public String name;
        public String ownerClass;
        public String description;
        public String artist;
        public String category;
        public String coverArt;
        public Source source;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /**
         * volatile, so a cancel set on one thread is seen by the expand loop running on another.
         */
        public volatile ExpanderState state = ExpanderState.PENDING;
        /**
         * setTracks and expand both append here, so calling either twice, or both, adds every
         * track again.
         */
        private final List<AudioItem> items = new ArrayList<>();

        public PlaylistExpander(Context context) {
            appContext = context.getApplicationContext();
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        static AudioItem.Type typeOf(String type) {
            // " stream " becomes STREAM; Locale.US keeps upper-casing independent of the device
            // language. Unknown names throw IllegalArgumentException.
            return AudioItem.Type.valueOf(type.trim().toUpperCase(Locale.US));
        }

        /**
         * The arrays are read by the same index, so titles, descriptions and types need at least
         * files.length entries.
         */
        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(typeOf(types[i]), files[i], titles[i], descriptions[i]));
            }
        }

        /**
         * A playlist file that can't be read adds no tracks.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Only PENDING moves to RUNNING, so a cancel made before expand keeps CANCELLED and
            // the loop below never runs.
            if (state == ExpanderState.PENDING) {
                state = ExpanderState.RUNNING;
            }
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem.Type type = typeOf(types[i]);
                if (type != AudioItem.Type.PLAYLIST) {
                    items.add(new AudioItem(type, files[i], titles[i], descriptions[i]));
                    continue;
                }
                try {
                    readPlaylistFile(files[i], descriptions[i]);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // A cancel during expand leaves the state CANCELLED, so toPlaylist then returns null.
            if (!isCancelled()) {
                state = ExpanderState.DONE;
            }
            return this;
        }

        private void readPlaylistFile(String file, String itemDescription) throws IOException {
            // http and https entries are fetched from the network; anything else is an asset path
            // relative to the assets root.
            InputStream stream = isRemote(file) ? new URL(file).openStream()
                    : appContext.getAssets().open(file);
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
            try {
                // .pls keeps FileN, TitleN and LengthN per entry; .m3u puts "#EXTINF:length,title"
                // before each entry's line. A length of -1 marks a live stream.
                boolean pls = file.toLowerCase(Locale.US).endsWith(".pls");
                // The keys set the result order: .pls numbers sort as integers, so File10 comes
                // after File3 whatever the line order, and .m3u uses a counter that keeps file
                // order.
                TreeMap<Integer, String[]> entries = new TreeMap<>();
                // In .m3u, #EXTINF data waits here for the next entry line; a second #EXTINF
                // before it overwrites it, and one at the end of the file is dropped.
                String[] pending = new String[3];
                String line;
                int count = 0;
                while ((line = reader.readLine()) != null && !isCancelled()) {
                    line = line.trim();
                    if (pls) {
                        Matcher matcher = PLS_LINE.matcher(line);
                        if (matcher.matches()) {
                            Integer number = Integer.valueOf(matcher.group(2));
                            if (!entries.containsKey(number)) {
                                entries.put(number, new String[3]);
                            }
                            String key = matcher.group(1).toLowerCase(Locale.US);
                            // Slot 0 holds File, 1 Title and 2 Length; a repeated key for the same
                            // number overwrites its slot.
                            entries.get(number)[key.equals("file") ? 0 : (key.equals("title") ? 1 : 2)] = matcher.group(3);
                        }
                    } else if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // substring(8) skips "#EXTINF:": "#EXTINF:-1,Radio One" gives length -1
                        // and title Radio One, and "#EXTINF:120" with no comma gives length 120
                        // and no title.
                        pending[2] = comma > 0 ? line.substring(8, comma) : line.substring(8);
                        pending[1] = comma > 0 ? line.substring(comma + 1) : null;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        pending[0] = line;
                        entries.put(count++, pending);
                        pending = new String[3];
                    }
                }
                for (String[] entry : entries.values()) {
                    // .pls numbers that have a Title or Length but no File add no track.
                    if (entry[0] == null) {
                        continue;
                    }
                    boolean live = entry[2] != null && entry[2].trim().equals("-1");
                    // A length of -1 makes a STREAM even for a remote uri; otherwise the uri
                    // prefix picks URL or ASSET, so a relative .m3u line is read as an asset path.
                    AudioItem.Type type = live ? AudioItem.Type.STREAM
                            : (isRemote(entry[0]) ? AudioItem.Type.URL : AudioItem.Type.ASSET);
                    // A missing or empty title falls back to the entry's uri text.
                    String title = entry[1] != null && entry[1].length() > 0 ? entry[1] : entry[0];
                    // Every track inherits the description of the playlist entry it came from.
                    items.add(new AudioItem(type, entry[0], title, itemDescription));
                }
            } finally {
                reader.close();
            }
        }

        private static boolean isRemote(String uri) {
            return uri.matches("(?i)^https?://.*");
        }

        /**
         * The expanded list, or null when the expansion was cancelled.
         */
        public Playlist toPlaylist() {
            // build ignores cancellation; this is the call that honours it.
            return isCancelled() ? null : build();
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            // Without an id the name serves as one, and isSameAs then compares it.
            playlist.id = id != null ? id : name;
            playlist.name = name;
            playlist.ownerClass = ownerClass;
            playlist.description = description;
            playlist.artist = artist;
            playlist.category = category;
            playlist.coverArt = coverArt;
            playlist.source = source;
            playlist.expandMode = expandMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // A copy, so later appends to the expander do not reach the built list.
            playlist.items = new ArrayList<>(items);
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }
    }

    /**
     * A playlist saved as JSON in the app's private files, stamped with the time it was written.
     */
    public static class PlaylistFile {

        public enum FileState {
            PENDING, RUNNING, DONE, FAILED, CANCELLED
        }

        public volatile FileState state = FileState.PENDING;
        /**
         * Read from the file by load, or set to the current time by write.
         */
        public long timestamp;
        /**
         * null for the no-argument constructor, which serves loading; write needs a playlist.
         */
        private final Playlist playlist;
        /**
         * null until load parses the file; the Playlist constructor reads it from here.
         */
        private JSONObject json;

        public PlaylistFile() {
            this(null);
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        /**
         * A missing file throws FileNotFoundException.
         */
        public void load(Context context, String fileName) throws IOException {
            // Only PENDING moves to RUNNING, so an earlier cancel survives the load.
            if (state == FileState.PENDING) {
                state = FileState.RUNNING;
            }
            InputStream in = null;
            try {
                in = context.openFileInput(fileName);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
                // The whole file is read into memory, decoded as UTF-8 and parsed as one JSON
                // object.
                json = new JSONObject(bytes.toString("UTF-8"));
                // A file without a timestamp key fails as a bad playlist file.
                timestamp = json.getLong("timestamp");
            } catch (IOException e) {
                state = FileState.FAILED;
                throw e;
            } catch (JSONException e) {
                state = FileState.FAILED;
                throw new IOException("Bad playlist file " + fileName, e);
            } finally {
                if (in != null) {
                    in.close();
                }
            }
            // A cancel during the load keeps CANCELLED even though the data was parsed; any
            // failure has already thrown with FAILED set.
            if (state == FileState.RUNNING) {
                state = FileState.DONE;
            }
        }

        public void write(DataOutputStream out) throws IOException {
            try {
                JSONObject json = playlist.toJson();
                // The timestamp is taken after toJson and stored both in the object and in this
                // field.
                timestamp = System.currentTimeMillis();
                json.put("timestamp", timestamp);
                // Raw UTF-8 with no length prefix or delimiter, which load reads back to end of
                // file.
                out.write(json.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }
}
