/*
 * Describes one playable track by URI, title, description and tag fields, with a Type that decides
 * whether it is an asset or remote. Identity checks compare only type, uri and title. The
 * Parcelable code writes all seven fields in a fixed order that createFromParcel reads back in the
 * same order.
 */
package com.rennonor.lagureggae.terbaruoffline;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: an asset file, a remote audio file or a live stream.
 */
public class AudioItem implements Parcelable {
    public enum Type {
        FILE, URL, STREAM;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** The type named in a track-types array entry: "file", "url" or "stream". */
        public static Type fromName(String name) {
            // Matching ignores case, and anything else, including null, becomes FILE; "URL" gives
            // URL, while "mp3" gives FILE.
            return "stream".equalsIgnoreCase(name) ? STREAM : "url".equalsIgnoreCase(name) ? URL : FILE;
        }
    }

    /**
     * A single shared instance with mutable public fields, so changing it affects every caller of
     * empty().
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.FILE);

    public String uri;
    public String title;
    public String description;
    public String artist = "";
    public String album = "";
    public String year = "";
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == Type.FILE;
    }

    /**
     * URL and STREAM both count as remote.
     */
    public boolean isRemote() {
        return type != Type.FILE;
    }

    /** A remote track's URI means something to whoever the text is shared with; an asset's does not. */
    public boolean shouldShareUri() {
        return isRemote();
    }

    public boolean isSameAs(AudioItem other) {
        // Description, artist, album and year are ignored; TextUtils.equals treats two null URIs
        // or two null titles as equal.
        return other != null && type == other.type && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls are the same; one null and one non-null are not, in either order.
        return a == null ? b == null : a.isSameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        // The type is written by name and read back with valueOf, so it must stay the last field
        // on both sides.
        dest.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The type starts as null and is set only after the three tag strings have been read.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
