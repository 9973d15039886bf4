package com.altatix.surahalbaqarahmp3;

/**
 * The listener that Audio133902$17 implements. Nothing calls it;
 * TrackInfoTask.Listener receives the tags.
 */
interface TrackMetadataListener {

    /**
     * @param metadata The tags, or null.
     */
    void onTrackMetadata(TrackTags metadata);
}
