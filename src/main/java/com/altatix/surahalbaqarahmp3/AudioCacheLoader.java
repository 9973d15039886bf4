package com.altatix.surahalbaqarahmp3;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the audio cache map from the private file named in FILENAME, and broadcasts LOADED with
 * the map in AUDIO_CACHE, or CANCELLED or ERROR, each with that FILENAME.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * Set when the service is stopped. A load still running then hands back no map.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        this.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String fileName = intent.getStringExtra("com.altatix.surahalbaqarahmp3.extra.FILENAME");
        AudioCacheMap cache = null;

        if (fileName != null && fileName.length() > 0) {
            try {
                final DataInputStream in =
                        new DataInputStream(new BufferedInputStream(this.openFileInput(fileName)));
                try {
                    cache = AudioCacheMap.load(in);
                } finally {
                    in.close();
                }
            } catch (FileNotFoundException ex) {
                // Nothing has been saved under this name yet: that is an empty cache. Loading it
                // lets AudioCacheService save back to this name when it is destroyed.
                cache = new AudioCacheMap();
            } catch (IOException | IllegalArgumentException ex) {
                ex.printStackTrace();
            }
        }

        final Intent reply = new Intent();
        if (cache == null) {
            reply.setAction("com.altatix.surahalbaqarahmp3.AudioCacheLoader.broadcast.ERROR");
        } else if (this.cancelled) {
            reply.setAction("com.altatix.surahalbaqarahmp3.AudioCacheLoader.broadcast.CANCELLED");
        } else {
            reply.setAction("com.altatix.surahalbaqarahmp3.AudioCacheLoader.broadcast.LOADED");
            reply.putExtra("com.altatix.surahalbaqarahmp3.extra.AUDIO_CACHE", cache);
        }
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.altatix.surahalbaqarahmp3.extra.FILENAME", fileName);
        this.sendBroadcast(reply);
    }

}
