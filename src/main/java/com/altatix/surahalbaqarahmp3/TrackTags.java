package com.altatix.surahalbaqarahmp3;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The tags of a track, as read by a MediaMetadataRetriever. A missing tag is
 * null.
 */
final class TrackTags {

    /** The title tag. */
    final String title;

    /** The artist tag. */
    final String artist;

    /** The album tag. */
    final String album;

    /** The year tag. */
    final String year;

    private TrackTags(final String title, final String artist, final String album,
                      final String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /**
     * Reads the tags from a retriever whose data source is set.
     *
     * @param retriever The retriever.
     *
     * @return The tags.
     */
    static TrackTags read(final MediaMetadataRetriever retriever) {
        return new TrackTags(
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
    }

    /**
     * Releases a retriever.
     *
     * @param retriever The retriever.
     */
    static void release(final MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
