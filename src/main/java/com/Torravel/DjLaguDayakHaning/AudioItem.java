/*
 * Describes one playlist track by uri, texts and Type, and travels between components as a
 * Parcelable that packs every field into one string array. Two items count as the same track by
 * uri, title and type only, so the other texts never affect a comparison.
 */
package com.Torravel.DjLaguDayakHaning;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: its file, url or asset name, its texts and its type.
 */
public class AudioItem implements Parcelable {

    /**
     * Track type, named by the screens' AudioNNNNNN_track_types arrays ("asset", "file", "url",
     * "stream", "playlist"). An unknown name counts as a file.
     */
    public enum Type {
        ASSET, FILE, URL, STREAM, PLAYLIST;

        static Type of(String name) {
            for (Type type : values()) {
                // Case and surrounding spaces are ignored, so " Url " gives URL; null compares as
                // an empty string and falls through to FILE.
                if (type.name().equalsIgnoreCase(name == null ? "" : name.trim())) {
                    return type;
                }
            }
            return FILE;
        }

        /** A live stream: its server status is asked for, and it is never cached or set as a sound. */
        public boolean isLive() {
            return this == STREAM;
        }
    }

    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public String uri;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** Blank item, used where another playlist is playing. */
    public static AudioItem empty() {
        return new AudioItem("", "", "", Type.FILE);
    }

    /** Packed in the app's assets, under the playlist's folder. */
    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** A remote file that the cache service may download. */
    public boolean isDownloadable() {
        return type == Type.URL;
    }

    /** The uri is a web address, so it goes into the share text. */
    public boolean isStream() {
        // Looks only at the uri text, independent of type, so an item of any type can count as a
        // stream.
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** Same track: same uri, title and type. */
    public boolean matches(AudioItem other) {
        // Description, artist, album and year play no part, so items differing only there still
        // match.
        return other != null && equal(uri, other.uri) && equal(title, other.title) && type == other.type;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same; a null and a non-null item never do.
        return a == null ? b == null : a.matches(b);
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order fixes the indexes createFromParcel reads: uri 0, title 1, description 2,
        // artist 3, album 4, year 5, type name 6.
        out.writeStringArray(new String[] {uri, title, description, artist, album, year, type.name()});
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String[] values = in.createStringArray();
            // Type.valueOf, not Type.of, restores exactly the constant name that writeToParcel
            // wrote.
            AudioItem item = new AudioItem(values[0], values[1], values[2], Type.valueOf(values[6]));
            item.artist = values[3];
            item.album = values[4];
            item.year = values[5];
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
