package com.SoldeDex.andapps17;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file; a tag the file does not have is "".
 */
public final class InfoResult {

    public final String title;
    public final String artist;
    public final String album;
    public final String year;
    public final String genre;

    /**
     * Only reads tags: the retriever must already have its data source set.
     */
    InfoResult(MediaMetadataRetriever retriever) {
        title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
    }

    /**
     * extractMetadata gives null for a missing tag. It becomes "" here, so the fields are never
     * null.
     */
    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return (value != null) ? value : "";
    }
}
