/*
 * Describes one playlist track: its type, its uri and its display details. equals compares every
 * field, while hashCode uses only the uri, and the two agree because equal items have equal uris.
 * same is the null-tolerant comparison that AudioService uses to tell whether a track is still the
 * one it is on. writeToParcel and CREATOR must keep the same field order.
 */
package com.evsalix.mpokoratombejuly;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Parcelable, so the screen can keep the item whose info it is fetching
 * across a restart.
 */
public class AudioItem implements Parcelable {

    /**
     * What the uri points at: a file in the app's assets, a file at a URL, a live stream, or a
     * playlist file (.m3u or .pls) that expansion replaces by the tracks it lists.
     */
    public enum Type {
        ASSET, URL, STREAM, PLAYLIST;

        /**
         * Only STREAM counts; URL and PLAYLIST are not live.
         */
        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    /**
     * The fields are public and can be changed, so writing to the item that empty returns changes
     * it for every caller.
     */
    private static final AudioItem EMPTY = new AudioItem();

    public String title;
    public String album;
    public String artist;
    public String year;
    public String uri;
    public String description;
    /**
     * New items default to ASSET, which AudioService opens from the app's assets rather than
     * treating the uri as a URL.
     */
    public Type type = Type.ASSET;

    public AudioItem() {
    }

    public AudioItem(Type type, String uri, String title, String description) {
        this.type = type;
        this.uri = uri;
        this.title = title;
        this.description = description;
    }

    /**
     * One shared item with no uri: it never equals a real track.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean same(AudioItem first, AudioItem second) {
        // Identical references, two nulls included, count as the same. A null and a non-null item
        // never do: only first is dereferenced, and equals rejects a null argument.
        return first == second || (first != null && first.equals(second));
    }

    /**
     * Trims the uri and drops trailing slashes, so "http://host/a/" and "http://host/a" compare
     * equal.
     */
    public static String normalizeUri(String uri) {
        String result = uri.trim();
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /**
     * Only a URL or a live stream is meaningful outside this app.
     */
    public boolean hasShareableUri() {
        // An empty uri counts as not shareable, just like a null one.
        return (type == Type.URL || type == Type.STREAM) && uri != null && uri.length() > 0;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * Only a file at a URL can be downloaded into the audio cache.
     */
    public boolean isCacheable() {
        return type == Type.URL && uri != null && uri.length() > 0;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AudioItem)) {
            return false;
        }
        AudioItem item = (AudioItem) other;
        // Equality needs the same type and every text field equal by ObjectUtils.equal, so two
        // items that differ only in title are different.
        return type == item.type
                && ObjectUtils.equal(uri, item.uri)
                && ObjectUtils.equal(title, item.title)
                && ObjectUtils.equal(album, item.album)
                && ObjectUtils.equal(artist, item.artist)
                && ObjectUtils.equal(year, item.year)
                && ObjectUtils.equal(description, item.description);
    }

    @Override
    public int hashCode() {
        // Items that differ only in their details get the same hash and fall in the same bucket.
        return uri != null ? uri.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The type is written first, by name, so that createFromParcel can rebuild the enum before
        // anything else.
        out.writeString(type.name());
        out.writeString(uri);
        out.writeString(title);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(description);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so type, uri and title are read in the order
            // they were written; description is passed as null and then read last, after year.
            AudioItem item = new AudioItem(Type.valueOf(in.readString()), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.description = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
