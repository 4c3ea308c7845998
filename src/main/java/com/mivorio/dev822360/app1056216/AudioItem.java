package com.mivorio.dev822360.app1056216;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: where it plays from, what kind of source that is, and its tags.
 */
public class AudioItem implements Parcelable {

    /** The kind of source; a screen's track-types array names it in lower case ("asset", "file", "http", "live"). */
    public enum TrackType {
        ASSET, FILE, HTTP, LIVE;

        public boolean isLive() {
            return this == LIVE;
        }

        public static TrackType fromName(String name) {
            return valueOf(name.trim().toUpperCase(java.util.Locale.US));
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

    public final String uri;
    public final TrackType trackType;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;

    public AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    /** The item that stands for "no track"; compared by reference. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    /** An http file: the download cache can keep a copy of it. */
    public boolean isCacheable() {
        return trackType == TrackType.HTTP;
    }

    /** The track has a public address that a share text can carry. */
    public boolean isShareable() {
        return trackType == TrackType.HTTP || trackType == TrackType.LIVE;
    }

    public boolean isSameAs(AudioItem other) {
        return other != null && TextUtils.equals(uri, other.uri) && trackType == other.trackType;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.isSameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(trackType.name());
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), null, null, TrackType.valueOf(in.readString()));
            item.title = in.readString();
            item.description = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
