/*
 * Tests the Track info item of a row's context menu and the status-page parser. launch starts the
 * app and, when given a type and uri, swaps in a one-item playlist and broadcasts PLAYLIST_LOADED
 * so the rows are rebuilt. openTrackInfo picks the menu item, and awaitDialog polls the main
 * looper until the activity's showingTrackInfo flag is set, because the lookup runs as a
 * background task. Tags come from ShadowMediaMetadataRetriever; live streams get their status from
 * a loopback HttpServer answering /7.html. The optional latch holds that answer back so the cancel
 * test can cancel while the task is still waiting.
 */
package com.altatix.surahalbaqarahmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

/**
 * The Track info item of a row's context menu, for an asset, a remote file and a live
 * stream, and the parsing of the SHOUTcast status page.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * Lines in the dialog's texts are joined with the platform line separator.
     */
    private static final String NL = System.getProperty("line.separator");

    private final AppHost host = new AppHost();

    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Starts a status server on loopback whose 7.html answers with the code and body. */
    private String serve(final int code, final String body, final CountDownLatch release)
            throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /7.html is answered; the stream uri returned below shares its host and port.
        server.createContext("/7.html", exchange -> {
            try {
                // Holds the answer until the test counts the latch down, so the task stays in
                // flight.
                if (release != null) {
                    release.await();
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag and answers anyway.
                Thread.currentThread().interrupt();
            }
            final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(code, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        // Port 0 lets the system pick a free port; the uri ends in /;stream.mp3 on the server's
        // root.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    /** Launches the app, which shows the shipped list of assets. */
    private Audio133902 launch() throws Exception {
        return (Audio133902) host.launch().get();
    }

    /** Launches the app and hands it a playlist of one item, as the playlist manager does. */
    private Audio133902 launch(final AudioItem.Type type, final String uri) throws Exception {
        final Audio133902 activity = launch();
        final AudioItem.Builder builder = new AudioItem.Builder();
        builder.uri = uri;
        builder.title = "Tone A";
        builder.description = "A short tone";
        builder.type = type;
        final Playlist playlist = new Playlist();
        playlist.path = "Audio133902/test";
        playlist.items = new ArrayList<>();
        playlist.items.add(builder.build());
        Audio133902_PlaylistManager.setCurrentPlaylist(playlist);
        // The broadcast makes the activity reload its rows from the playlist just set; settle lets
        // the rebuild run.
        activity.sendBroadcast(new Intent(
                "com.altatix.surahalbaqarahmp3.Audio133902.PlaylistManager.broadcast.PLAYLIST_LOADED"));
        host.settle();
        return activity;
    }

    /** Picks Track info from the first row's context menu. */
    private static void openTrackInfo(final Audio133902 activity) {
        final ViewGroup recycler = activity.findViewById(R.id.recycler);
        final View row = ((ViewGroup) recycler.getChildAt(0)).getChildAt(0);
        final ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row.createContextMenu(menu);
        MenuItem trackInfo = null;
        for (int i = 0; i < menu.size(); i++) {
            // Group 6 is taken as Track info; if no item matches, null is passed on.
            if (menu.getItem(i).getGroupId() == 6) {
                trackInfo = menu.getItem(i);
            }
        }
        activity.onContextItemSelected(trackInfo);
    }

    /** Idles the main looper until the track info dialog shows, and returns it. */
    private static Dialog awaitDialog(final Audio133902 activity) throws InterruptedException {
        // The task works off the main thread and posts its result, so the looper is idled and
        // polled every 5 ms for up to 10 seconds.
        final long end = System.currentTimeMillis() + 10000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        } while (!activity.showingTrackInfo && System.currentTimeMillis() < end);
        // One more idle runs anything posted after the flag was set, before the dialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.showingTrackInfo);
        return ShadowDialog.getLatestDialog();
    }

    private static String text(final Dialog dialog, final int id) {
        final TextView view = dialog.findViewById(id);
        // Hidden views give null, so one assert covers both an empty and a hidden section.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void assetTrackInfoShowsTagsAndHidesEmptySections() throws Exception {
        final Audio133902 activity = launch();
        // The retriever's shadow keys a file descriptor by the transform's text; the asset's
        // offset in the package names it.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The descriptor is opened only to build the same data-source key the app will use, then
        // closed.
        try (AssetFileDescriptor fd = activity.getAssets().openFd("Audio133902/track1.wav")) {
            final DataSource source = DataSource.toDataSource(
                    fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            ShadowMediaMetadataRetriever.addMetadata(
                    source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Tones");
            ShadowMediaMetadataRetriever.addMetadata(
                    source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        }

        openTrackInfo(activity);
        final Dialog dialog = awaitDialog(activity);

        assertEquals("Tone A", text(dialog, R.id.title_text));
        assertEquals("The Tones", text(dialog, R.id.artist_text));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.artist_heading).getVisibility());
        // No album tag was added, so the album text and its heading are hidden.
        assertNull(text(dialog, R.id.album_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.album_heading).getVisibility());
        assertEquals("2024", text(dialog, R.id.year_text));
        assertNull(text(dialog, R.id.shoutcast_text));
        // The description comes from the shipped playlist, not from the tags.
        assertEquals("A half-second tone at 440 Hz", text(dialog, R.id.description_text));
    }

    @Test
    public void remoteTrackInfoReadsTagsFromTheUri() throws Exception {
        final String uri = "http://127.0.0.1:9/tone.mp3";
        // For a uri source the shadow keys metadata by the uri text itself.
        ShadowMediaMetadataRetriever.addMetadata(
                uri, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        final Audio133902 activity = launch(AudioItem.Type.REMOTE_FILE, uri);

        openTrackInfo(activity);
        final Dialog dialog = awaitDialog(activity);

        assertEquals("Tones", text(dialog, R.id.album_text));
        assertNull(text(dialog, R.id.artist_text));
    }

    @Test
    public void liveStreamShowsTheStatusPage() throws Exception {
        // Fields in order: 5 current listeners, status 1, 9 peak, 100 max, 4 unique, 128 kbps,
        // then the song title, which keeps its commas.
        final String uri = serve(200,
                "<html><body>5,1,9,100,4,128,Song, with a comma</body></html>", null);
        final Audio133902 activity = launch(AudioItem.Type.LIVE_STREAM, uri);

        openTrackInfo(activity);
        final Dialog dialog = awaitDialog(activity);

        // The song title follows the item title after a blank line.
        assertEquals("Tone A" + NL + NL + "Song, with a comma", text(dialog, R.id.title_text));
        // Status 1 reads as online, and the unique count of 4 goes in brackets after the current
        // 5.
        assertEquals("Stream is online" + NL + "Listeners: 5 (4 unique)" + NL
                        + "Peak listeners: 9" + NL + "Max listeners: 100" + NL + "Bit rate: 128 kbps",
                text(dialog, R.id.shoutcast_text));
        assertNull(text(dialog, R.id.artist_text));
    }

    @Test
    public void unreadableStatusPageShowsTheDialogWithoutTheStreamSection() throws Exception {
        // A 404 page gives no status, yet the dialog still opens with the tags alone.
        final String uri = serve(404, "not found", null);
        final Audio133902 activity = launch(AudioItem.Type.LIVE_STREAM, uri);

        openTrackInfo(activity);
        final Dialog dialog = awaitDialog(activity);

        assertEquals("Tone A", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.shoutcast_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_heading).getVisibility());
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheTask() throws Exception {
        final CountDownLatch release = new CountDownLatch(1);
        final String uri = serve(200, "<body>1,1,1,1,1,64,x</body>", release);
        final Audio133902 activity = launch(AudioItem.Type.LIVE_STREAM, uri);

        openTrackInfo(activity);
        // Captured before cancelling because the activity clears infoTask when the task is
        // cancelled.
        final TrackInfoTask<?, ?> task = activity.infoTask;
        // The latest dialog here is the progress dialog, since the server holds its answer.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        // Released only after the cancel, so the request is still outstanding when it is
        // cancelled.
        release.countDown();
        final long end = System.currentTimeMillis() + 10000;
        // Waits up to 10 seconds for the background thread to end.
        while (task.getStatus() != AsyncTask.Status.FINISHED && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(task.isCancelled());
        assertNull(activity.infoTask);
        assertFalse(activity.showingTrackInfo);
    }

    @Test
    public void statusPageParsing() {
        // Upper-case tags and a space before the first number are accepted; everything after the
        // sixth comma is the title.
        final ShoutcastInfo info = ShoutcastInfo.parse(
                "<HTML><meta><BODY> 7,0,12,50,6,96,A, B, C</BODY></HTML>");
        assertEquals(7, info.currentListeners);
        assertEquals(0, info.streamStatus);
        assertEquals(12, info.peakListeners);
        assertEquals(50, info.maxListeners);
        assertEquals(6, info.uniqueListeners);
        assertEquals(96, info.bitrate);
        assertEquals("A, B, C", info.getSongTitle());
        // An empty title is still a status page.
        assertEquals("", ShoutcastInfo.parse("<body>1,1,1,1,1,64,</body>").getSongTitle());
        // Pages that are not a status page give the shared empty info.
        assertSame(ShoutcastInfo.empty(), ShoutcastInfo.parse("<body>1,1,1,1,1,64</body>"));
        // A field that is not a number, no body tag at all, or an unclosed body tag each give the
        // empty info, as does null.
        assertSame(ShoutcastInfo.empty(), ShoutcastInfo.parse("<body>1,x,1,1,1,64,t</body>"));
        assertSame(ShoutcastInfo.empty(), ShoutcastInfo.parse("1,1,1,1,1,64,t"));
        assertSame(ShoutcastInfo.empty(), ShoutcastInfo.parse("<body>1,1,1,1,1,64,t"));
        assertSame(ShoutcastInfo.empty(), ShoutcastInfo.parse(null));
    }
}
