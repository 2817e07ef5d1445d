package com.lornero.bubalububalububalu;

import android.os.Parcel;
import android.os.Parcelable;

/** One track of a playlist: an asset file name or an http(s) URL, with its text. */
public class AudioItem implements Parcelable {
    private static final AudioItem EMPTY = new AudioItem("", "", "", new TrackType(TrackType.AUDIO));

    /** The asset file name or URL; also the cache key. Never null, like the other strings. */
    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public String genre;
    /** Never null. */
    public TrackType type;

    /** The kind of a track, named as in the screens' {@code *_track_types} arrays. */
    public static final class TrackType {
        /** A plain track: an asset file name or an http URL. */
        static final String AUDIO = "audio";
        /** A live stream URL. */
        static final String LIVE = "live";
        /** An RSS feed URL that the playlist manager expands into one track per item. */
        static final String PODCAST = "podcast";

        final String name;

        TrackType(String name) {
            this.name = (name == null) ? AUDIO : name;
        }

        /** A live Shoutcast/Icecast stream: never downloaded, and its info comes from the server. */
        public boolean isLive() {
            return LIVE.equals(name);
        }

        boolean isFeed() {
            return PODCAST.equals(name);
        }
    }

    AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = text(uri);
        this.title = text(title);
        this.description = text(description);
        this.album = "";
        this.artist = "";
        this.year = "";
        this.genre = "";
        this.type = (type == null) ? new TrackType(TrackType.AUDIO) : type;
    }

    private static String text(String s) {
        return (s == null) ? "" : s;
    }

    /** The shared placeholder; it matches no item. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** The uri is an http(s) URL. */
    public boolean hasUri() {
        return uri.startsWith("http://") || uri.startsWith("https://");
    }

    /** The uri names a file bundled in the playlist's asset folder: neither a URL nor a file path. */
    public boolean isAsset() {
        return !uri.isEmpty() && !uri.contains("://") && !uri.startsWith("/");
    }

    /** The uri is http(s) and may be cached; live streams are excluded by the callers. */
    public boolean isDownloadable() {
        return hasUri();
    }

    public boolean matches(AudioItem o) {
        return o != null && !uri.isEmpty() && uri.equals(o.uri);
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a != null && a.matches(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(genre);
        out.writeString(type.name);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.genre = in.readString();
            item.type = new TrackType(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
