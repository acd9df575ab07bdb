package com.mivorio.dev712667.app858675;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Screens pass it in intents and bundles, so it is Parcelable.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from, as named (in lower case) by a screen's track_types array. A
     * FOLDER entry is never a track itself: the playlist builder expands it into its asset files.
     */
    public enum TrackType {
        ASSET, FILE, URL, STREAM, FOLDER;

        /**
         * Only a live stream counts; a URL track is a remote file with an end.
         */
        public boolean isLive() {
            return this == STREAM;
        }
    }

    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;
    /** Asset path (under the playlist folder, if any), file path or URL; also the cache key. */
    public String url;
    public TrackType source;

    AudioItem(String url, TrackType source, String title, String description) {
        this.url = url;
        this.source = source;
        this.title = title;
        this.description = description;
    }

    /** An item that matches no row. */
    public static AudioItem empty() {
        return new AudioItem(null, null, null, null);
    }

    /** Remote tracks: their URL means something to whoever the track is shared with. */
    public boolean isShareable() {
        return (source == TrackType.URL) || (source == TrackType.STREAM);
    }

    /** Only a remote file can be downloaded to the cache; a live stream never ends. */
    public boolean isCacheable() {
        return source == TrackType.URL;
    }

    public boolean isAsset() {
        return source == TrackType.ASSET;
    }

    /** The same track: same location, kind and title. */
    public boolean matches(AudioItem other) {
        // False whenever this item has no URL, so an empty item matches nothing, not even itself.
        // Two null titles count as equal.
        return (other != null) && (url != null) && url.equals(other.url) && (source == other.source)
                && ((title == null) ? (other.title == null) : title.equals(other.title));
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // False when either item is null.
        return (a != null) && a.matches(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // createFromParcel reads the fields back in exactly this order, so both lists must change
        // together.
        out.writeString(url);
        // The kind travels by constant name and is read back with valueOf, so renaming a constant
        // breaks reading; null stands for no kind.
        out.writeString((source == null) ? null : source.name());
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        public AudioItem createFromParcel(Parcel in) {
            String url = in.readString();
            String source = in.readString();
            // Java evaluates arguments left to right, so the first readString is the title and the
            // second the description.
            AudioItem item = new AudioItem(url, (source == null) ? null : TrackType.valueOf(source),
                    in.readString(), in.readString());
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
