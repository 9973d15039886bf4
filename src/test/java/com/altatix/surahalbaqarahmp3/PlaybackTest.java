package com.altatix.surahalbaqarahmp3;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private final AppHost host = new AppHost();

    @Test
    public void probe() throws Exception {
        for (String name : new String[] {"track1.wav", "track2.wav", "track3.wav"}) {
            AssetFileDescriptor afd = host.app.getAssets().openFd("Audio133902/" + name);
            System.out.println("PROBE " + name + " " + afd.getStartOffset() + " " + afd.getLength() + " " + afd.getFileDescriptor());
            afd.close();
        }
    }
}
