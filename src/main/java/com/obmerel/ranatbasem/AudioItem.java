package com.obmerel.ranatbasem;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a file in the app's assets, a downloadable URL or a live stream.
 * Parcelable so the screen can keep it in its instance state and hand it to other services.
 */
public class AudioItem implements Parcelable {

    /**
     * Kinds of track. The names in the track types resource array are these constant names.
     */
    public enum TrackType {
        /** A file in the playlist's assets folder */
        ASSET,
        /** A file on the web that can be streamed or downloaded */
        URL,
        /** A live stream, which can be neither downloaded nor set as a ringtone */
        LIVE_STREAM;

        /**
         * @return true for a live stream.
         */
        public boolean isLiveStream() {
            return (this == LIVE_STREAM);
        }
    }

    // The shared empty item, returned by empty()
    private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.ASSET);

    // An asset file name, relative to the playlist's folder, or a web address
    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String genre;
    public TrackType trackType;

    /**
     * Creates an item with no album, artist or genre.
     */
    public AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    /**
     * Reads an item in the order writeToParcel writes it.
     */
    private AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        album = in.readString();
        artist = in.readString();
        genre = in.readString();
        final String type = in.readString();
        trackType = (type != null) ? TrackType.valueOf(type) : null;
    }

    /**
     * Returns the one shared empty item, whose uri is null.
     * @return The empty item
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return (trackType == TrackType.ASSET);
    }

    /**
     * @return true if the uri starts with http:// or https://, in any case.
     */
    public boolean isWebLink() {
        return (uri != null) && (uri.regionMatches(true, 0, "http://", 0, 7)
                || uri.regionMatches(true, 0, "https://", 0, 8));
    }

    /**
     * @return true for a web link that is not a live stream.
     */
    public boolean isDownloadable() {
        return isWebLink() && (trackType != TrackType.LIVE_STREAM);
    }

    /**
     * Returns the uri in the form used to compare items: without surrounding blanks or a
     * trailing slash. Case is left as it is.
     * @param uri The uri, or null
     * @return The normalized uri, or null for null
     */
    public static String normalizeUri(String uri) {
        if (uri == null) {
            return null;
        }
        String result = uri.trim();
        if (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /**
     * Whether both items name the same track, that is the same normalized uri. Two nulls are the
     * same item; a null and an item are not.
     */
    public static boolean isSameItem(AudioItem a, AudioItem b) {
        if ((a == null) || (b == null)) {
            return (a == b);
        }
        return ObjectUtils.equal(normalizeUri(a.uri), normalizeUri(b.uri));
    }

    /**
     * Two items are equal when every field is equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        final AudioItem other = (AudioItem) o;
        return ObjectUtils.equal(uri, other.uri)
                && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(description, other.description)
                && ObjectUtils.equal(album, other.album)
                && ObjectUtils.equal(artist, other.artist)
                && ObjectUtils.equal(genre, other.genre)
                && (trackType == other.trackType);
    }

    @Override
    public int hashCode() {
        // Equal items have equal uris, so the uri alone gives a consistent hash
        return (uri != null) ? uri.hashCode() : 0;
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
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(genre);
        dest.writeString((trackType != null) ? trackType.name() : null);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
