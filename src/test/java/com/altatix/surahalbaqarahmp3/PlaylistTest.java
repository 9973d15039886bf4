/*
 * Checks the playlist layer in pieces. It covers the manager service's LOAD, EXPAND and CANCEL
 * intents with their broadcasts and stored status, the saved file's age and format checks, and the
 * two PlaylistExpander paths. It also covers Playlist's next, previous and shuffle rules,
 * AudioItem URI normalising, and the adapter's context-menu groups. Manager actions, broadcasts
 * and extras are matched as plain strings built from the PM and EXTRA prefixes. started() takes
 * queued service intents from the shadow application for host.run to execute, and broadcast()
 * scans the broadcasts sent so far, which load() clears first.
 */
package com.altatix.surahalbaqarahmp3;

import static com.altatix.surahalbaqarahmp3.Playlist.AdvanceType.END_OF_TRACK;
import static com.altatix.surahalbaqarahmp3.Playlist.AdvanceType.MANUAL;
import static com.altatix.surahalbaqarahmp3.Playlist.RepeatMode.ALL_TRACKS;
import static com.altatix.surahalbaqarahmp3.Playlist.RepeatMode.OFF;
import static com.altatix.surahalbaqarahmp3.Playlist.RepeatMode.ONE_TRACK;
import static com.altatix.surahalbaqarahmp3.Playlist.ShuffleMode.SEQUENTIAL;
import static com.altatix.surahalbaqarahmp3.Playlist.ShuffleMode.SHUFFLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toolbar;

import com.altatix.surahalbaqarahmp3.AudioItem.Type;
import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.DataOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Prefix of the manager's action and broadcast names, e.g. PM + "action.LOAD".
     */
    private static final String PM = "com.altatix.surahalbaqarahmp3.Audio133902.PlaylistManager.";
    /**
     * Prefix of the manager's intent extras, e.g. EXTRA + "STATUS".
     */
    private static final String EXTRA = "com.altatix.surahalbaqarahmp3.PlaylistManager.extra.";
    /**
     * Store file name that save() writes and load() passes as the FILENAME extra.
     */
    private static final String FILE = "Audio133902_playlist.json";
    /**
     * Titles that the three rows show once the resource arrays are expanded.
     */
    private static final List<String> TITLES = Arrays.asList("Tone A", "Tone C", "Tone E");

    private final AppHost host = new AppHost();

    @Test
    public void startShowsTheThreeTracksExpandedFromTheArrays() throws Exception {
        final Activity activity = host.launch().get();
        // Nothing saved yet: the load ends in PLAYLIST_NOT_LOADED, then the expand builds and saves.
        assertNotNull(broadcast(PM + "broadcast.PLAYLIST_NOT_LOADED"));
        // After the expand the stored status is SAVED.
        assertEquals(PlaylistStatus.SAVED, Audio133902_PlaylistManager.readStatus(host.app));
        assertEquals(TITLES, rowTitles(activity));
        // A long press offers the activity's items first, then the list's play item.
        final List<Integer> groups = groups(rows(activity).getChildAt(0), 0);
        // Every item's id is the row position (checked in groups), so only the group ids tell the
        // items apart. 14 is the play item.
        assertEquals(6, (int) groups.get(0));
        assertEquals(14, (int) groups.get(groups.size() - 1));
    }

    @Test
    public void nextStartLoadsTheSavedPlaylistAndRefreshExpandsAgain() throws Exception {
        final ActivityController<? extends Activity> first = host.launch();
        // The first screen is paused and stopped, and work queued by stopping is settled, before
        // it is destroyed.
        first.pause().stop();
        host.settle();
        first.destroy();

        // Built without host, so the LOAD it starts stays queued and is picked and run by hand
        // below.
        final Activity activity = Robolectric.buildActivity(Audio133902.class).setup().get();
        host.run(started(PM + "action.LOAD"));
        assertEquals(PlaylistStatus.FRESH, Audio133902_PlaylistManager.readStatus(host.app));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(TITLES, rowTitles(activity));
        // A fresh load starts no expand.
        assertNull(started(PM + "action.EXPAND"));

        shadowOf(activity).clickMenuItem(R.id.refresh);
        final MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        // While the refresh expand is pending, the refresh item shows an action view.
        assertNotNull(refresh.getActionView());
        host.run(started(PM + "action.EXPAND"));
        shadowOf(Looper.getMainLooper()).idle();
        // Handling the expand's result on the main looper removes the action view again.
        assertNull(refresh.getActionView());
        assertEquals(TITLES, rowTitles(activity));
    }

    @Test
    public void cancelDuringAnExpandReportsCancelledExpanding() throws Exception {
        shadowOf(host.launch().get()).clickMenuItem(R.id.refresh);
        final Intent expand = started(PM + "action.EXPAND");
        // The manager is created with the expand intent but not yet run, so the CANCEL can come
        // first.
        final ServiceController<Audio133902_PlaylistManager> manager =
                Robolectric.buildService(Audio133902_PlaylistManager.class, expand).create();
        // CANCEL is taken on the main thread while the expand waits for the worker.
        manager.get().onStartCommand(new Intent(PM + "action.CANCEL"), 0, 2);
        // Clears earlier broadcasts so the assertions see only those sent by the expand.
        shadowOf(host.app).clearBroadcastIntents();
        manager.get().onHandleIntent(expand);
        assertEquals("CANCELLED_EXPANDING", broadcast(PM + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
        assertNull(broadcast(PM + "broadcast.PLAYLIST_EXPANDED"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio133902_PlaylistManager.readStatus(host.app));
    }

    @Test
    public void storeIsStaleAfterTheMaxAgeAndUnreadableWhenMalformed() throws Exception {
        final Playlist playlist = list(SEQUENTIAL, OFF);
        // Saved 25 hours ago against a max age of one day (24 hours), so the load reports STALE.
        playlist.timestamp = System.currentTimeMillis() - 25L * 60 * 60 * 1000;
        save(playlist);
        load(AlarmManager.INTERVAL_DAY);
        assertEquals("STALE", broadcast(PM + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        // A max age of 0 takes any age; the loaded playlist is the saved one.
        playlist.setCurrentIndex(2);
        save(playlist);
        load(0);
        assertEquals(PlaylistStatus.FRESH, Audio133902_PlaylistManager.readStatus(host.app));
        final Playlist loaded = Audio133902_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.isSameAs(playlist) && loaded.getCurrentIndex() == 2);
        // Loading keeps the saved timestamp rather than taking a new one.
        assertEquals(playlist.timestamp, loaded.timestamp);

        try (OutputStream out = host.app.openFileOutput(FILE, 0)) {
            // A truncated JSON array makes the load end in ERROR_LOADING.
            out.write("{\"items\": [".getBytes("UTF-8"));
        }
        load(0);
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio133902_PlaylistManager.readStatus(host.app));
    }

    @Test
    public void expandingInTheManagerGivesTheSamePlaylistAsInPlace() {
        // The four arrays, in order: files, titles, descriptions and types.
        final String[][] a = {res(R.array.Audio133902_track_files), res(R.array.Audio133902_track_titles),
                res(R.array.Audio133902_track_descriptions), res(R.array.Audio133902_track_types)};
        final Playlist.PlaylistExpander inPlace = new Playlist.PlaylistExpander(host.app);
        inPlace.path = "Audio133902/playlist_594775_495624_133902";
        final Playlist activityList = inPlace.expand(a[0], a[1], a[2], a[3]).build();
        // A default expander builds a source playlist whose id and title seed the manager-style
        // expander.
        final Playlist source = new Playlist.PlaylistExpander(host.app).build();
        final Playlist managerList = new Playlist.PlaylistExpander(source.id, source.title)
                .expand(a[0], a[1], a[2], a[3]).getPlaylist();
        // Both builds compare as the same. isSameAs with null is false.
        assertTrue(activityList.isSameAs(managerList) && !activityList.isSameAs(null));
        assertEquals("Audio133902", managerList.folder);
        managerList.items.get(1).title = "other";
        assertFalse(activityList.isSameAs(managerList));
        // Item 1 is restored, so only the path differs in the next check.
        managerList.items.set(1, activityList.items.get(1));
        managerList.path = "other";
        assertFalse(activityList.isSameAs(managerList));

        final Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("id", "t");
        // Cancelling before expand leaves getPlaylist() null.
        cancelled.cancel();
        assertNull(cancelled.expand(a[0], a[1], a[2], a[3]).getPlaylist());
    }

    @Test
    public void nextAndPreviousFollowTheRepeatModeAndValidIndexes() {
        final Playlist off = list(SEQUENTIAL, OFF);
        // From a new list, a manual next lands on index 0. Previous at index 0 fails with repeat
        // off.
        assertTrue(off.next(MANUAL) && off.getCurrentIndex() == 0);
        assertFalse(off.previous());
        off.setCurrentIndex(2);
        // Index 3 is out of range and is ignored, so the index stays at 2.
        off.setCurrentIndex(3);
        assertTrue(off.isCurrentIndex(2) && !off.isValidIndex(3));
        // End of track on the last item with repeat off returns false.
        assertFalse(off.next(END_OF_TRACK));
        assertTrue(off.previous() && off.getCurrentIndex() == 1);
        // -1 is accepted and clears the current item.
        off.setCurrentIndex(-1);
        assertTrue(off.getCurrentItem() == null && !off.isCurrentIndex(-1));

        final Playlist one = list(SEQUENTIAL, ONE_TRACK);
        one.setCurrentIndex(1);
        // ONE_TRACK keeps the index at the end of a track, but a manual next still moves on and
        // fails at the last item.
        assertTrue(one.next(END_OF_TRACK) && one.getCurrentIndex() == 1);
        assertTrue(one.next(MANUAL) && one.getCurrentIndex() == 2);
        assertFalse(one.next(MANUAL));

        final Playlist all = list(SEQUENTIAL, ALL_TRACKS);
        all.setCurrentIndex(2);
        // ALL_TRACKS wraps both ways: 2 to 0 on next, and 0 back to 2 on previous.
        assertTrue(all.next(END_OF_TRACK) && all.getCurrentIndex() == 0);
        assertTrue(all.previous() && all.getCurrentIndex() == 2);
        // next on an empty playlist returns false.
        assertFalse(new Playlist().next(MANUAL));
    }

    @Test
    public void shuffleKeepsTheCurrentTrackFirstAndNextFollowsTheOrder() {
        final Playlist p = list(SHUFFLE, OFF);
        p.setCurrentIndex(1);
        // Shuffling from index 1 puts 1 first in shuffleOrder, and each index appears once.
        p.shuffle();
        final List<Integer> order = new ArrayList<>(p.shuffleOrder);
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2)), new HashSet<>(order));
        assertEquals(1, (int) order.get(0));
        assertTrue(p.next(MANUAL) && p.getCurrentIndex() == order.get(1));
        assertTrue(p.next(END_OF_TRACK) && p.getCurrentIndex() == order.get(2));
        // At the end of the order with repeat off, next fails.
        assertFalse(p.next(END_OF_TRACK));
        p.repeatMode = ALL_TRACKS;
        // With ALL_TRACKS, next wraps to the order's first entry (1), and previous wraps back to
        // its last.
        assertTrue(p.next(END_OF_TRACK) && p.getCurrentIndex() == 1);
        assertTrue(p.previous() && p.getCurrentIndex() == order.get(2));
    }

    @Test
    public void audioItemUrisNormalizeAndDecideCachingAndSharing() {
        // Normalising trims, lowercases scheme and host, drops the default port and the fragment,
        // and gives an empty path "/". Path case is kept, as "A.mp3" shows.
        assertEquals("http://example.com/", AudioItem.normalizeUri(" HTTP://Example.COM:80#top "));
        assertEquals("https://example.com/A.mp3", AudioItem.normalizeUri("https://EXAMPLE.com:443/A.mp3"));
        // isSame compares normalised URIs only, so the type does not matter, and path case does.
        // Against null it is false.
        assertTrue(AudioItem.isSame(item("http://h/a", Type.REMOTE_FILE), item("HTTP://H:80/a#x", Type.ASSET)));
        assertFalse(AudioItem.isSame(item("http://h/a", Type.REMOTE_FILE), item("http://h/A", Type.REMOTE_FILE)));
        assertFalse(AudioItem.isSame(item("http://h/a", Type.REMOTE_FILE), null));

        final AudioItem remote = item("https://h/a.mp3", Type.REMOTE_FILE);
        // Only an http(s) remote file is cacheable. http(s) URIs are shareable. An asset is
        // neither, and a file: URI is not cacheable.
        assertTrue(remote.isCacheable() && remote.hasShareableUri() && !remote.isAsset());
        final AudioItem live = item("http://h:8000/", Type.LIVE_STREAM);
        assertTrue(!live.isCacheable() && live.hasShareableUri());
        final AudioItem asset = item("track1.wav", Type.ASSET);
        assertTrue(asset.isAsset() && !asset.isCacheable() && !asset.hasShareableUri());
        assertFalse(item("file:///sdcard/a.mp3", Type.REMOTE_FILE).isCacheable());
    }

    @Test
    public void contextMenuOffersTheItemsThatFitTheTrackAndItsCache() {
        final Playlist p = new Playlist();
        p.items = Arrays.asList(item("http://h/a.mp3", Type.REMOTE_FILE), item("track1.wav", Type.ASSET));
        // With no cache manager, each row offers only the play group (14).
        final AudioListAdapter adapter = new AudioListAdapter(host.app, null, null, p);
        assertEquals(Arrays.asList(14), groups(adapter, 0));

        final CacheItem cached = new CacheItem();
        // The proxy answers true to any "contains" call and returns the same CacheItem for every
        // other call, so the remote row looks cached.
        adapter.cacheManager = (CacheManager) Proxy.newProxyInstance(CacheManager.class.getClassLoader(),
                new Class<?>[] {CacheManager.class}, (proxy, m, args) -> "contains".equals(m.getName()) ? true : cached);
        assertEquals(Arrays.asList(11, 12, 14), groups(adapter, 0));
        // The asset row still offers only 14 while a cache manager is set.
        assertEquals(Arrays.asList(14), groups(adapter, 1));
        cached.status = CacheItem.Status.DOWNLOADING;
        // The groups follow the cached item's status: DOWNLOADING gives 13, and DOWNLOADED with
        // complete gives 19.
        assertEquals(Arrays.asList(13, 14), groups(adapter, 0));
        cached.status = CacheItem.Status.DOWNLOADED;
        cached.complete = true;
        assertEquals(Arrays.asList(19, 14), groups(adapter, 0));

        adapter.cacheManager = null;
        p.setCurrentIndex(0);
        p.playerState = AudioService.State.Playing;
        // For the current row the player state decides the groups: Playing gives 16, 17, 18;
        // Paused gives 15, 17, 18; Preparing gives 17 only. No play item appears.
        assertEquals(Arrays.asList(16, 17, 18), groups(adapter, 0));
        p.playerState = AudioService.State.Paused;
        assertEquals(Arrays.asList(15, 17, 18), groups(adapter, 0));
        p.playerState = AudioService.State.Preparing;
        assertEquals(Arrays.asList(17), groups(adapter, 0));
    }

    /** The groups of the row's context menu items, in order. */
    private List<Integer> groups(AudioListAdapter adapter, int position) {
        // A new RecyclerView with the adapter set lays out the rows. Its first child holds them,
        // as rows() also assumes.
        final RecyclerView list = new RecyclerView(host.app);
        list.setAdapter(adapter);
        return groups(((ViewGroup) list.getChildAt(0)).getChildAt(position), position);
    }

    private List<Integer> groups(View row, int position) {
        final ContextMenuBuilder menu = new ContextMenuBuilder(host.app);
        row.createContextMenu(menu);
        final List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            // Every item id equals the row position.
            assertEquals(position, menu.getItem(i).getItemId());
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    /** The next started service with the action, or null; the others before it are dropped. */
    private Intent started(String action) {
        // Drains queued started services up to the first match. Intents passed over are consumed,
        // so a later call cannot find them.
        for (Intent i; (i = shadowOf(host.app).getNextStartedService()) != null; ) {
            if (action.equals(i.getAction())) {
                return i;
            }
        }
        return null;
    }

    private void save(Playlist playlist) throws Exception {
        // Mode 0 opens the file privately and replaces it, so each save overwrites the last store.
        try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput(FILE, 0))) {
            new Playlist.PlaylistStore(playlist).save(out);
        }
    }

    private void load(long maxAge) {
        // Clears broadcasts so broadcast() sees only those from this load.
        shadowOf(host.app).clearBroadcastIntents();
        // An explicit intent to the manager, carrying the file name and max age. A max age of 0
        // accepts any age.
        host.run(new Intent(PM + "action.LOAD", null, host.app, Audio133902_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge));
    }

    private String[] res(int id) {
        return host.app.getResources().getStringArray(id);
    }

    private Intent broadcast(String action) {
        for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    private static ViewGroup rows(Activity activity) {
        return (ViewGroup) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0);
    }

    private static List<String> rowTitles(Activity activity) {
        final List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows(activity).getChildCount(); i++) {
            // A row's title is read from its audio_item_title view.
            titles.add(((TextView) rows(activity).getChildAt(i).findViewById(R.id.audio_item_title)).getText().toString());
        }
        return titles;
    }

    private static Playlist list(Playlist.ShuffleMode shuffle, Playlist.RepeatMode repeat) {
        final Playlist p = new Playlist();
        p.path = "folder/list";
        // Three asset items under the path "folder/list".
        p.items = Arrays.asList(item("a.mp3", Type.ASSET), item("b.mp3", Type.ASSET), item("c.mp3", Type.ASSET));
        p.shuffleMode = shuffle;
        p.repeatMode = repeat;
        return p;
    }

    private static AudioItem item(String uri, Type type) {
        final AudioItem.Builder builder = new AudioItem.Builder();
        builder.uri = uri;
        // The title is set to the URI, so each test item is labelled by its URI.
        builder.title = uri;
        builder.type = type;
        return builder.build();
    }
}
