/*
 * Describes one playlist track: display text, optional tag fields and a uri whose meaning depends
 * on the track type. The type decides whether the track can be downloaded or must be expanded
 * first. It can be sent in a Parcel, written and read field by field in the same order. Two items
 * count as the same track when uri, title and type match, whatever object they are.
 */
package com.zenneTix.molek;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from. The track type arrays name these constants.
     */
    public enum TrackType {
        /** a file among the app's assets, under the playlist's folder */
        ASSET,
        /** a file on a server, which can be downloaded into the cache */
        REMOTE,
        /** a live stream */
        LIVE,
        /** an .m3u or .pls file on a server, whose entries become tracks when it is expanded */
        PLAYLIST;

        public boolean isLive() {
            // Only LIVE counts; a PLAYLIST entry is not live until it is expanded into tracks.
            return this == LIVE;
        }

        boolean needsExpansion() {
            return this == PLAYLIST;
        }
    }

    /**
     * One shared instance, which empty() returns and callers test with ==.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    /**
     * Public, mutable fields: the tag fields below stay null until something fills them in.
     */
    public String title;
    public String description;
    public String uri;
    public String artist;
    public String album;
    public String year;
    public String genre;
    public TrackType trackType;

    public AudioItem(String title, String description, String uri, TrackType trackType) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.trackType = trackType;
    }

    /**
     * The item that stands for no track; compare it by identity.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    /**
     * Remote files can be stored in the download cache; assets, streams and playlists cannot.
     */
    public boolean isDownloadable() {
        // Only REMOTE tracks count, which is what decides which context menu items a row offers.
        return trackType == TrackType.REMOTE;
    }

    public boolean hasUri() {
        // A null uri and "" both count as no uri.
        return uri != null && uri.length() > 0;
    }

    /**
     * Same uri, title and type: the same track, even when it is another object.
     */
    public boolean isSameTrack(AudioItem other) {
        // TextUtils.equals treats two nulls as equal, so two items with null uri and title and the
        // same type match.
        return other != null
                && TextUtils.equals(uri, other.uri)
                && TextUtils.equals(title, other.title)
                && trackType == other.trackType;
    }

    public static boolean areSameTrack(AudioItem a, AudioItem b) {
        // Two nulls count as the same track; one null and one item never do.
        return a == b || a != null && a.isSameTrack(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The read order in CREATOR must match this write order exactly, or fields end up in the
        // wrong place.
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(uri);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(genre);
        // The type travels as its enum name and comes back through valueOf, so renaming a constant
        // breaks items already written to a parcel.
        dest.writeString(trackType.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String title = in.readString();
            String description = in.readString();
            String uri = in.readString();
            String artist = in.readString();
            String album = in.readString();
            String year = in.readString();
            String genre = in.readString();
            // The tag fields are read before the constructor is called and set afterwards, because
            // the constructor takes only four of them.
            AudioItem item = new AudioItem(title, description, uri, TrackType.valueOf(in.readString()));
            item.artist = artist;
            item.album = album;
            item.year = year;
            item.genre = genre;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
