package com.altatix.surahalbaqarahmp3;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the audio cache map given in AUDIO_CACHE to the private file named in FILENAME, and
 * broadcasts SAVED, CANCELLED or ERROR with that FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Set when the service is stopped. A save still running then leaves the file as it was.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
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
        final AudioCacheMap cache =
                intent.getParcelableExtra("com.altatix.surahalbaqarahmp3.extra.AUDIO_CACHE");
        String result = "com.altatix.surahalbaqarahmp3.AudioCacheSaver.broadcast.ERROR";

        if (fileName != null && fileName.length() > 0 && cache != null) {
            try {
                // The map is written to memory first, so a cancelled save does not truncate the
                // file.
                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                final DataOutputStream data = new DataOutputStream(bytes);
                cache.save(data);
                data.flush();
                if (this.cancelled) {
                    result = "com.altatix.surahalbaqarahmp3.AudioCacheSaver.broadcast.CANCELLED";
                } else {
                    final FileOutputStream out = this.openFileOutput(fileName, Context.MODE_PRIVATE);
                    try {
                        out.write(bytes.toByteArray());
                    } finally {
                        out.close();
                    }
                    result = "com.altatix.surahalbaqarahmp3.AudioCacheSaver.broadcast.SAVED";
                }
            } catch (IOException | IllegalArgumentException ex) {
                // openFileOutput refuses a name with a path separator.
                ex.printStackTrace();
            }
        }

        final Intent reply = new Intent();
        reply.setAction(result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.altatix.surahalbaqarahmp3.extra.FILENAME", fileName);
        this.sendBroadcast(reply);
    }

}
