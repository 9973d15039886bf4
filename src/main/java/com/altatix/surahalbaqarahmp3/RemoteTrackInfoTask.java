package com.altatix.surahalbaqarahmp3;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote track. The task is executed with the track's
 * uri.
 */
final class RemoteTrackInfoTask extends TrackInfoTask<String, TrackTags> {

    /** Receives the tags. */
    private final Listener listener;

    /**
     * @param listener Receives the tags.
     */
    RemoteTrackInfoTask(final Listener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackTags doInBackground(final String... uris) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The retriever reads a network uri only through the overload with headers.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return TrackTags.read(retriever);
        } catch (RuntimeException e) {
            // The retriever throws when the uri cannot be read, which gives no tags.
            return null;
        } finally {
            TrackTags.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(final TrackTags tags) {
        listener.onTrackInfo(tags);
    }
}
