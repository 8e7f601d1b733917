package com.SoldeDex.andapps17;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a podcast episode, a live stream, a bundled asset or a local file.
 * Items are the same when their uri is the same.
 */
public class AudioItem implements Parcelable {

    /**
     * Kind of a track, as named in the podcasts' track type arrays
     */
    public enum Type {
        ASSET,
        LOCAL_FILE,
        REMOTE_FILE,
        LIVE_STREAM,
        PODCAST_FEED;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * A feed entry stands for all episodes of the feed and is replaced by them
         */
        public boolean isExpandable() {
            return this == PODCAST_FEED;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.REMOTE_FILE);

    public String uri;
    public String title;
    public String description;
    public String pubDate;
    public String artist;
    public String album;
    /**
     * Duration in seconds, 0 if unknown
     */
    public int duration;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * @return the item that stands for no track
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // False when a is null; isSameItem is also false when either uri is null, so such an item
        // matches nothing, not even itself.
        return a != null && a.isSameItem(b);
    }

    public boolean isSameItem(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri);
    }

    public boolean isRemote() {
        // Live streams count as remote as well as remote files.
        return type == Type.REMOTE_FILE || type == Type.LIVE_STREAM;
    }

    public boolean isLocalFile() {
        return type == Type.LOCAL_FILE;
    }

    public boolean isAssetFile() {
        return type == Type.ASSET;
    }

    public boolean isLiveStream() {
        return type.isLiveStream();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The field order here must match the read order in createFromParcel. type must not be
        // null, since its name is written last.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(pubDate);
        out.writeString(artist);
        out.writeString(album);
        out.writeInt(duration);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Read into locals in write order, because the constructor needs type, which comes
            // last.
            String uri = in.readString();
            String title = in.readString();
            String description = in.readString();
            String pubDate = in.readString();
            String artist = in.readString();
            String album = in.readString();
            int duration = in.readInt();
            // An unknown type name makes valueOf throw IllegalArgumentException.
            AudioItem item = new AudioItem(uri, title, description, Type.valueOf(in.readString()));
            item.pubDate = pubDate;
            item.artist = artist;
            item.album = album;
            item.duration = duration;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
