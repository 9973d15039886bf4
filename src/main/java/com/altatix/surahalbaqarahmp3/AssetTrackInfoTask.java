package com.altatix.surahalbaqarahmp3;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track shipped as an asset. The task is executed with
 * the asset's file descriptor, which it closes when done.
 */
final class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackTags> {

    /** Receives the tags. */
    private final Listener listener;

    /**
     * @param listener Receives the tags.
     */
    AssetTrackInfoTask(final Listener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackTags doInBackground(final AssetFileDescriptor... descriptors) {
        final AssetFileDescriptor descriptor = descriptors[0];
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(descriptor.getFileDescriptor(),
                    descriptor.getStartOffset(), descriptor.getLength());
            return TrackTags.read(retriever);
        } catch (RuntimeException e) {
            // The retriever throws when the data cannot be read, which gives no tags.
            return null;
        } finally {
            TrackTags.release(retriever);
            try {
                descriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(final TrackTags tags) {
        listener.onTrackInfo(tags);
    }
}
