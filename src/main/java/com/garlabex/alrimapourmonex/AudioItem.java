/*
 * Describes one playlist track and carries it between components as a Parcelable. Its Source
 * decides how the track is played and shared, and the is* helpers are plain checks on that value.
 * isSameAs defines track identity as the same source, uri and title, ignoring description, artist,
 * album and year. writeToParcel writes all seven fields in a fixed order, and createFromParcel
 * reads them back in that same order.
 */
package com.garlabex.alrimapourmonex;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: where it comes from (source), its uri and the texts shown for it.
 */
public class AudioItem implements Parcelable {

    /**
     * Kind of track, from the screen's track type strings "asset", "remote", "live" and "feed".
     */
    public enum Source {
        ASSET, REMOTE, LIVE, FEED;

        public boolean isLive() {
            return this == LIVE;
        }

        /**
         * Matching trims the type and ignores case, so " Live " gives LIVE; a null or unrecognised
         * type falls back to REMOTE.
         */
        static Source fromType(String type) {
            if (type != null) {
                for (Source s : values()) {
                    if (s.name().equalsIgnoreCase(type.trim())) return s;
                }
            }
            return REMOTE;
        }
    }

    /**
     * A single shared instance with an empty uri, title and description; empty() hands out this
     * same object on every call.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Source.REMOTE);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Source source;

    public AudioItem(String uri, String title, String description, Source source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * True when both are the same reference, including both null; a null a with a non-null b is
     * false.
     */
    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameAs(b));
    }

    public boolean isSameAs(AudioItem other) {
        return other != null && source == other.source && TextUtils.equals(uri, other.uri)
                && TextUtils.equals(title, other.title);
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /** A remote file, which can be downloaded into the cache. */
    public boolean isDownloadable() {
        return source == Source.REMOTE;
    }

    /** A track with a web address (remote file or live stream) that can be shared with its uri. */
    public boolean isStation() {
        return source == Source.REMOTE || source == Source.LIVE;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The field order here is the wire format, and createFromParcel must read the fields in
        // exactly this order.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Source is passed as null here and set last, because it is stored after the other six
            // strings.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.source = Source.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
