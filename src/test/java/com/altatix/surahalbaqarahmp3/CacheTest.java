/*
 * Tests the audio cache end to end under Robolectric, against a local HttpServer that serves fixed
 * audio bytes, an HTML page and a response that stalls halfway. Each test launches the app through
 * AppHost, hands it a playlist of remote uris, drives a row's context menu by group id and then
 * pumps pending service starts with runCacheServices. That helper runs FileDownloader,
 * AudioCacheSaver and AudioCacheLoader as Android would and returns the other starts for the test
 * to check. The two latches tie the slow handler's thread to the test: firstPartSent says half the
 * body is out, release lets the rest go.
 */
package com.altatix.surahalbaqarahmp3;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.Menu;
import android.view.ViewGroup;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Filled in setUp with (byte) i, so the bytes repeat 0..255 across all 20000 and a dropped,
     * shifted or truncated byte fails assertArrayEquals.
     */
    private static final byte[] AUDIO = new byte[20000];

    /**
     * JUnit 4 builds a new test instance per test method, so each test gets a fresh AppHost with
     * newly created AudioService and AudioCacheService instances.
     */
    private final AppHost host = new AppHost();
    private final CountDownLatch firstPartSent = new CountDownLatch(1);
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    /**
     * Set in setUp from the port the server was given.
     */
    private String base;

    @Before
    public void setUp() throws IOException {
        for (int i = 0; i < AUDIO.length; i++) {
            AUDIO[i] = (byte) i;
        }
        // The background work of the AsyncTasks (DeleteFileTask, CacheSyncTask) runs in place.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/a/track.mp3", ex -> send(ex, "audio/mpeg", AUDIO));
        server.createContext("/b/track.mp3", ex -> send(ex, "audio/mpeg", AUDIO));
        // The path ends in .mp3 but the type is text/html, which the third test expects to end in
        // ERROR with the type in its message.
        server.createContext("/page.mp3", ex -> send(ex, "text/html; charset=utf-8", "<html/>".getBytes()));
        // Sends half of the file, then waits for the test before sending the rest.
        server.createContext("/slow.mp3", ex -> {
            ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Announces 40000 bytes, twice AUDIO, so the client keeps reading after the first
            // half; the 2L keeps the product a long.
            ex.sendResponseHeaders(200, AUDIO.length * 2L);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(AUDIO);
                out.flush();
                firstPartSent.countDown();
                // Waits at most 10 s, so the handler ends even if no test counts release down; it
                // then writes the second half either way.
                release.await(10, TimeUnit.SECONDS);
                out.write(AUDIO);
            } catch (IOException | InterruptedException ignored) {
                // the client went away
            }
        });
        // A pooled executor keeps the stalled /slow.mp3 handler from blocking requests to the
        // other paths.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // Frees a handler still waiting on release before the server stops, so its thread can
        // finish.
        release.countDown();
        server.stop(0);
    }

    @Test
    public void downloadDeleteAndDownloadAndPlayFromTheTrackMenu() throws Exception {
        final String a = base + "/a/track.mp3";
        final String b = base + "/b/track.mp3";
        final Audio133902 activity = startWith(a, b);
        final AudioCacheService cache = host.service(AudioCacheService.class);
        // Before anything is cached, row 0 offers Download and play (11) and Download (12), not
        // Cancel (13) or Delete (19).
        assertTrue(offers(activity, 0, 11) && offers(activity, 0, 12));
        assertFalse(offers(activity, 0, 13) || offers(activity, 0, 19));

        select(activity, 12, 0); // Download
        // An empty result means a plain Download started nothing besides the cache services, such
        // as the player.
        assertTrue(runCacheServices().isEmpty());
        assertTrue(cache.isCached(a));
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getStatus(a));
        final File file = new File(cache.getPath(a));
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        // Once cached, the menu offers only Delete of these groups.
        assertTrue(offers(activity, 0, 19));
        assertFalse(offers(activity, 0, 11) || offers(activity, 0, 12));

        select(activity, 19, 0); // Delete from the cache
        assertFalse(file.exists());
        assertFalse(cache.isCached(a));
        assertTrue(offers(activity, 0, 12));

        // Row 1, so this downloads and plays b.
        select(activity, 11, 1); // Download and play
        final List<Intent> others = runCacheServices();
        assertTrue(cache.isCached(b));
        // Both uris end in track.mp3; each has its own file.
        assertNotEquals(cache.getPath(a), cache.getPath(b));
        // The only other start is AudioService's play for track index 1, b's row.
        assertEquals(1, others.size());
        assertEquals(AudioService.class.getName(), others.get(0).getComponent().getClassName());
        assertEquals(AudioService.ACTION_PLAY, others.get(0).getAction());
        assertEquals(1, others.get(0).getIntExtra(AudioService.EXTRA_TRACK_INDEX, -1));
        // The player plays the cached file, not the stream.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache.getPath(b)), new ShadowMediaPlayer.MediaInfo(1000, 0));
        host.run(others.get(0));
        // Idles the main looper so callbacks posted by the start run before the state is read.
        shadowOf(getMainLooper()).idle();
        assertEquals(AudioService.State.Playing, host.service(AudioService.class).getState());
        assertFalse(host.service(AudioService.class).isStreaming());
    }

    @Test
    public void cancelDuringADownloadStopsItAndRemovesThePart() throws Exception {
        final String slow = base + "/slow.mp3";
        final Audio133902 activity = startWith(slow);
        final AudioCacheService cache = host.service(AudioCacheService.class);
        select(activity, 12, 0);
        // The downloader works on its own thread, as an IntentService does.
        final ServiceController<FileDownloader> downloader = Robolectric
                .buildService(FileDownloader.class, nextStart(FileDownloader.class)).create().startCommand(0, 1);
        // Blocks until the handler has sent the first half, so the download is mid-file when the
        // status is checked.
        assertTrue(firstPartSent.await(10, TimeUnit.SECONDS));
        shadowOf(getMainLooper()).idle();
        assertEquals(CacheItem.Status.DOWNLOADING, cache.getStatus(slow));
        assertTrue(offers(activity, 0, 13));
        assertFalse(offers(activity, 0, 12));

        select(activity, 13, 0); // Cancel download
        // Delivers the cancel start to the same running downloader with start id 2, instead of a
        // new instance as host.run would build.
        downloader.withIntent(nextStart(FileDownloader.class)).startCommand(0, 2);
        // Lets the server send the rest, so a read still blocked on the socket can return.
        release.countDown();
        // Polls every 10 ms, idling the main looper each time, for up to 10 s.
        waitFor(() -> cache.getStatus(slow) == CacheItem.Status.CANCELLED);
        assertFalse(cache.isCached(slow));
        assertFalse(new File(cache.getPath(slow)).exists());
        assertTrue(offers(activity, 0, 12));
    }

    @Test
    public void anHtmlAnswerEndsInErrorAndOfflineNothingIsQueued() {
        final AudioCacheService cache = host.service(AudioCacheService.class);
        final String page = base + "/page.mp3";
        // Online, download returns true and queues the uri.
        assertTrue(cache.download(page, false, false));
        runCacheServices();
        assertEquals(CacheItem.Status.ERROR, cache.getStatus(page));
        assertFalse(cache.isCached(page));
        assertFalse(new File(cache.getPath(page)).exists());
        // lastBroadcast takes the newest broadcast with the action, so the later check sees the
        // error for missing, not page.
        final Intent error = lastBroadcast("com.altatix.surahalbaqarahmp3.AudioCache.broadcast.ERROR");
        assertEquals(page, error.getStringExtra("com.altatix.surahalbaqarahmp3.extra.FILE"));
        assertTrue(error.getStringExtra("com.altatix.surahalbaqarahmp3.extra.ERROR_MESSAGE").contains("text/html"));

        // A file the server does not have is an error too, with its message.
        final String missing = base + "/missing.mp3";
        assertTrue(cache.download(missing, false, false));
        runCacheServices();
        assertEquals(CacheItem.Status.ERROR, cache.getStatus(missing));
        assertEquals(missing, lastBroadcast("com.altatix.surahalbaqarahmp3.AudioCache.broadcast.ERROR")
                .getStringExtra("com.altatix.surahalbaqarahmp3.extra.FILE"));

        // With no active network, download must return false, add nothing to the map and start no
        // service.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        final String other = base + "/a/track.mp3";
        assertFalse(cache.download(other, false, false));
        assertFalse(cache.contains(other));
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void theMapSurvivesTheServiceAndComesBackWithTheNextLoad() {
        final String done = base + "/a/track.mp3";
        final String busy = base + "/b/track.mp3";
        final ServiceController<AudioCacheService> first =
                Robolectric.buildService(AudioCacheService.class).create();
        // No file has that name yet: it loads as an empty cache, which is saved back on destroy.
        first.get().onStartCommand(cacheRequest("LOAD_CACHE"), 0, 1);
        runCacheServices();
        assertEquals("test_cache.dat", first.get().loadedFileName);
        first.get().setPath(done, "/cache/track.mp3");
        first.get().setComplete(done, true);
        first.get().setStatus(done, CacheItem.Status.DOWNLOADED);
        first.get().setStatus(busy, CacheItem.Status.DOWNLOADING);
        // Destroying the service saves the map; the next runCacheServices runs that save.
        first.destroy();
        runCacheServices();

        final AudioCacheService second = Robolectric.buildService(AudioCacheService.class).create().get();
        // The new instance starts empty; the entries only come back through LOAD_CACHE.
        assertFalse(second.contains(done));
        second.onStartCommand(cacheRequest("LOAD_CACHE"), 0, 1);
        runCacheServices();
        assertTrue(second.isCached(done));
        assertEquals(CacheItem.Status.DOWNLOADED, second.getStatus(done));
        assertEquals("/cache/track.mp3", second.getPath(done));
        // Its downloader went with the old service: the download is queued again.
        assertEquals(CacheItem.Status.QUEUED, second.getStatus(busy));
    }

    private static void send(final HttpExchange exchange, final String type, final byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Builds an explicit AudioCacheService intent for the given action, carrying the cache file
     * name extra.
     */
    private Intent cacheRequest(final String action) {
        return new Intent("com.altatix.surahalbaqarahmp3.AudioCache.action." + action, null, host.app,
                AudioCacheService.class).putExtra("com.altatix.surahalbaqarahmp3.extra.FILENAME", "test_cache.dat");
    }

    /** Launches the app and hands it a playlist of remote files, as the playlist manager does. */
    private Audio133902 startWith(final String... uris) throws Exception {
        // launch has already run the services that starting the activity set off.
        final Audio133902 activity = (Audio133902) host.launch().get();
        final Playlist playlist = new Playlist();
        playlist.path = "test/remote";
        playlist.items = new ArrayList<>();
        for (final String uri : uris) {
            final AudioItem.Builder builder = new AudioItem.Builder();
            builder.uri = uri;
            builder.title = uri;
            builder.type = AudioItem.Type.REMOTE_FILE;
            playlist.items.add(builder.build());
        }
        Audio133902_PlaylistManager.setCurrentPlaylist(playlist);
        // The broadcast tells the activity that the playlist set on the line above is ready.
        host.app.sendBroadcast(new Intent(
                "com.altatix.surahalbaqarahmp3.Audio133902.PlaylistManager.broadcast.PLAYLIST_LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT));
        runCacheServices();
        return activity;
    }

    /** Runs the started downloader, saver and loader as Android would, and returns the other starts. */
    private List<Intent> runCacheServices() {
        final List<Intent> others = new ArrayList<>();
        Intent started;
        shadowOf(getMainLooper()).idle();
        // Drains starts one by one, idling after each, because a run can post work that starts
        // more services.
        while ((started = shadowOf(host.app).getNextStartedService()) != null) {
            final String name = started.getComponent().getClassName();
            if (name.equals(FileDownloader.class.getName()) || name.equals(AudioCacheSaver.class.getName())
                    || name.equals(AudioCacheLoader.class.getName())) {
                host.run(started);
            } else if (!name.equals(Audio133902_PlaylistManager.class.getName())) {
                others.add(started);
            }
            shadowOf(getMainLooper()).idle();
        }
        return others;
    }

    private Intent nextStart(final Class<?> service) {
        Intent started;
        // Starts of other services met on the way are taken off the queue and lost.
        while ((started = shadowOf(host.app).getNextStartedService()) != null) {
            if (service.getName().equals(started.getComponent().getClassName())) {
                return started;
            }
        }
        throw new AssertionError("no start of " + service.getSimpleName());
    }

    private Intent lastBroadcast(final String action) {
        final List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
        // Walks backwards so the newest matching broadcast wins.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        throw new AssertionError("no broadcast " + action);
    }

    private static void waitFor(final BooleanSupplier condition) throws InterruptedException {
        final long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
    }

    /** Opens the row's context menu as the window does. */
    private static Menu menuOf(final Audio133902 activity, final int ndx) {
        // The rows are the children of the recycler's first child, indexed by ndx.
        final ViewGroup rows = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0);
        final ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // Fills the menu as a long press on the row would.
        rows.getChildAt(ndx).createContextMenu(menu);
        return menu;
    }

    /**
     * True when any item of the row's menu is in the group.
     */
    private static boolean offers(final Audio133902 activity, final int ndx, final int group) {
        final Menu menu = menuOf(activity, ndx);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return true;
            }
        }
        return false;
    }

    private static void select(final Audio133902 activity, final int group, final int ndx) {
        final Menu menu = menuOf(activity, ndx);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                // Selects the first item of the group, then idles so the work it posts runs.
                activity.onContextItemSelected(menu.getItem(i));
                shadowOf(getMainLooper()).idle();
                return;
            }
        }
        // Fails the test when the row's menu has no item in the group.
        fail("no item in group " + group);
    }
}
