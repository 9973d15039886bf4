package com.altatix.surahalbaqarahmp3;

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
    private static final String PM = "com.altatix.surahalbaqarahmp3.Audio133902.PlaylistManager.";
    private static final String EXTRA = "com.altatix.surahalbaqarahmp3.PlaylistManager.extra.";
    private static final String FILE = "Audio133902_playlist.json";

    private final AppHost host = new AppHost();

    @Test
    public void startShowsTheThreeTracksExpandedFromTheArrays() throws Exception {
        final Activity activity = host.launch().get();
        // No saved playlist yet: the load ends in PLAYLIST_NOT_LOADED, the expand builds the list
        // and saves it.
        assertTrue(broadcast(PM + "broadcast.PLAYLIST_NOT_LOADED") != null);
        assertEquals(PlaylistStatus.SAVED, Audio133902_PlaylistManager.readStatus(host.app));
        assertEquals(Arrays.asList("Tone A", "Tone C", "Tone E"), rowTitles(activity));
        // A long press offers the activity's items first, then the list's play item.
        final List<Integer> groups = groups(rows(activity).getChildAt(0), 0);
        assertEquals(6, (int) groups.get(0));
        assertEquals(14, (int) groups.get(groups.size() - 1));
    }

    @Test
    public void nextStartLoadsTheSavedPlaylistAndRefreshExpandsAgain() throws Exception {
        final ActivityController<? extends Activity> first = host.launch();
        first.pause().stop();
        host.settle();
        first.destroy();
        shadowOf(host.app).clearBroadcastIntents();

        final Activity activity = Robolectric.buildActivity(Audio133902.class).setup().get();
        host.run(started(PM + "action.LOAD"));
        assertEquals(PlaylistStatus.FRESH, Audio133902_PlaylistManager.readStatus(host.app));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Tone A", "Tone C", "Tone E"), rowTitles(activity));
        // The loaded playlist is saved again; nothing is expanded.
        assertNotNull(started(PM + "action.SAVE"));
        assertNull(started(PM + "action.EXPAND"));

        shadowOf(activity).clickMenuItem(R.id.refresh);
        final MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        assertNotNull(refresh.getActionView());
        host.run(started(PM + "action.EXPAND"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(refresh.getActionView());
        assertEquals(3, rowTitles(activity).size());
    }

    @Test
    public void cancelDuringAnExpandReportsCancelledExpanding() throws Exception {
        final Activity activity = host.launch().get();
        shadowOf(activity).clickMenuItem(R.id.refresh);
        final Intent expand = started(PM + "action.EXPAND");
        final ServiceController<Audio133902_PlaylistManager> manager =
                Robolectric.buildService(Audio133902_PlaylistManager.class, expand).create();
        // CANCEL is taken on the main thread while the expand waits for the worker.
        manager.get().onStartCommand(new Intent(PM + "action.CANCEL", null, host.app,
                Audio133902_PlaylistManager.class), 0, 2);
        manager.get().onHandleIntent(expand);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio133902_PlaylistManager.readStatus(host.app));
        assertEquals("CANCELLED_EXPANDING", broadcast(PM + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void storeIsStaleAfterTheMaxAgeAndUnreadableWhenMalformed() throws Exception {
        final Playlist playlist = list(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        playlist.timestamp = System.currentTimeMillis() - 25L * 60 * 60 * 1000;
        try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput(FILE, 0))) {
            new Playlist.PlaylistStore(playlist).save(out);
        }
        load(AlarmManager.INTERVAL_DAY);
        assertEquals(PlaylistStatus.STALE, Audio133902_PlaylistManager.readStatus(host.app));
        assertEquals("STALE", broadcast(PM + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        // A max age of 0 takes any age; the loaded playlist is the saved one.
        playlist.setCurrentIndex(2);
        try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput(FILE, 0))) {
            new Playlist.PlaylistStore(playlist).save(out);
        }
        load(0);
        assertEquals(PlaylistStatus.FRESH, Audio133902_PlaylistManager.readStatus(host.app));
        final Playlist loaded = Audio133902_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.isSameAs(playlist));
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(playlist.timestamp, loaded.timestamp);

        try (OutputStream out = host.app.openFileOutput(FILE, 0)) {
            out.write("{\"items\": [".getBytes("UTF-8"));
        }
        load(0);
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio133902_PlaylistManager.readStatus(host.app));
    }

    @Test
    public void expandingInTheManagerGivesTheSamePlaylistAsInPlace() {
        final String[] files = host.app.getResources().getStringArray(R.array.Audio133902_track_files);
        final String[] titles = host.app.getResources().getStringArray(R.array.Audio133902_track_titles);
        final String[] descriptions =
                host.app.getResources().getStringArray(R.array.Audio133902_track_descriptions);
        final String[] types = host.app.getResources().getStringArray(R.array.Audio133902_track_types);
        final Playlist.PlaylistExpander inPlace = new Playlist.PlaylistExpander(host.app);
        inPlace.path = "Audio133902/playlist_594775_495624_133902";
        final Playlist activityList = inPlace.expand(files, titles, descriptions, types).build();
        final Playlist source = new Playlist.PlaylistExpander(host.app).build();
        final Playlist managerList = new Playlist.PlaylistExpander(source.id, source.title)
                .expand(files, titles, descriptions, types).getPlaylist();
        assertTrue(activityList.isSameAs(managerList));
        assertEquals("Audio133902", managerList.folder);
        assertEquals("Audio133902", activityList.folder);
        assertFalse(activityList.isSameAs(null));

        managerList.items.get(1).title = "other";
        assertFalse(activityList.isSameAs(managerList));
        managerList.items.get(1).title = activityList.items.get(1).title;
        managerList.path = "other";
        assertFalse(activityList.isSameAs(managerList));

        // Unequal arrays give no playlist; a cancel stops the expansion.
        assertNull(new Playlist.PlaylistExpander("id", "t").expand(files, titles, descriptions,
                new String[0]).getPlaylist());
        final Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("id", "t");
        cancelled.cancel();
        assertNull(cancelled.expand(files, titles, descriptions, types).getPlaylist());
        assertTrue(cancelled.isCancelled());
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        final Playlist off = list(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        assertTrue(off.next(Playlist.AdvanceType.MANUAL));
        assertEquals(0, off.getCurrentIndex());
        assertFalse(off.previous());
        off.setCurrentIndex(2);
        assertFalse(off.next(Playlist.AdvanceType.END_OF_TRACK));
        assertEquals(2, off.getCurrentIndex());
        assertTrue(off.previous());
        assertEquals(1, off.getCurrentIndex());

        final Playlist one = list(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(1);
        assertTrue(one.next(Playlist.AdvanceType.END_OF_TRACK));
        assertEquals(1, one.getCurrentIndex());
        assertTrue(one.next(Playlist.AdvanceType.MANUAL));
        assertEquals(2, one.getCurrentIndex());
        assertFalse(one.next(Playlist.AdvanceType.MANUAL));

        final Playlist all = list(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(2);
        assertTrue(all.next(Playlist.AdvanceType.END_OF_TRACK));
        assertEquals(0, all.getCurrentIndex());
        assertTrue(all.previous());
        assertEquals(2, all.getCurrentIndex());

        assertFalse(new Playlist().next(Playlist.AdvanceType.MANUAL));
    }

    @Test
    public void shuffleKeepsTheCurrentTrackFirstAndNextFollowsTheOrder() {
        final Playlist p = list(Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.OFF);
        p.setCurrentIndex(1);
        p.shuffle();
        final List<Integer> order = new ArrayList<>(p.shuffleOrder);
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2)), new HashSet<>(order));
        assertEquals(1, (int) order.get(0));
        assertTrue(p.next(Playlist.AdvanceType.MANUAL));
        assertEquals(order.get(1), (Integer) p.getCurrentIndex());
        assertTrue(p.next(Playlist.AdvanceType.END_OF_TRACK));
        assertEquals(order.get(2), (Integer) p.getCurrentIndex());
        assertFalse(p.next(Playlist.AdvanceType.END_OF_TRACK));
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(p.next(Playlist.AdvanceType.END_OF_TRACK));
        assertEquals(1, p.getCurrentIndex());
        assertTrue(p.previous());
        assertEquals(order.get(2), (Integer) p.getCurrentIndex());
    }

    @Test
    public void currentIndexTakesOnlyValidIndexesOrMinusOne() {
        final Playlist p = list(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        assertFalse(p.isCurrentIndex(-1));
        p.setCurrentIndex(1);
        p.setCurrentIndex(3);
        assertTrue(p.isCurrentIndex(1));
        assertEquals("b.mp3", p.getCurrentItem().uri);
        assertFalse(p.isValidIndex(3));
        assertNull(p.getItem(-1));
        p.setCurrentIndex(-1);
        assertNull(p.getCurrentItem());
        assertFalse(p.isCurrentIndex(1));
    }

    @Test
    public void audioItemUrisNormalizeAndDecideCachingAndSharing() {
        assertEquals("http://example.com/", AudioItem.normalizeUri(" HTTP://Example.COM:80#top "));
        assertEquals("https://example.com/A.mp3", AudioItem.normalizeUri("https://EXAMPLE.com:443/A.mp3"));
        assertEquals("a.mp3", AudioItem.normalizeUri("a.mp3"));
        assertTrue(AudioItem.isSame(item("http://h/a", AudioItem.Type.REMOTE_FILE),
                item("HTTP://H:80/a#x", AudioItem.Type.REMOTE_FILE)));
        assertFalse(AudioItem.isSame(item("http://h/a", AudioItem.Type.REMOTE_FILE), null));
        assertFalse(AudioItem.isSame(item("http://h/a", AudioItem.Type.REMOTE_FILE),
                item("http://h/A", AudioItem.Type.REMOTE_FILE)));

        final AudioItem remote = item("https://h/a.mp3", AudioItem.Type.REMOTE_FILE);
        assertTrue(remote.isCacheable() && remote.hasShareableUri() && !remote.isAsset());
        final AudioItem live = item("http://h:8000/", AudioItem.Type.LIVE_STREAM);
        assertTrue(!live.isCacheable() && live.hasShareableUri());
        final AudioItem asset = item("track1.wav", AudioItem.Type.ASSET);
        assertTrue(asset.isAsset() && !asset.isCacheable() && !asset.hasShareableUri());
        assertFalse(item("file:///sdcard/a.mp3", AudioItem.Type.REMOTE_FILE).isCacheable());
    }

    @Test
    public void contextMenuOffersTheItemsThatFitTheTrackAndItsCache() {
        final Playlist p = new Playlist();
        p.items = new ArrayList<>(Arrays.asList(item("http://h/a.mp3", AudioItem.Type.REMOTE_FILE),
                item("track1.wav", AudioItem.Type.ASSET)));
        final AudioListAdapter adapter = new AudioListAdapter(host.app, null, null, p);
        assertEquals(Arrays.asList(14), groups(adapter, 0));

        final CacheItem cached = new CacheItem();
        adapter.cacheManager = (CacheManager) Proxy.newProxyInstance(CacheManager.class.getClassLoader(),
                new Class<?>[] {CacheManager.class}, (proxy, method, args) ->
                        "contains".equals(method.getName()) ? Boolean.TRUE : cached);
        assertEquals(Arrays.asList(11, 12, 14), groups(adapter, 0));
        assertEquals(Arrays.asList(14), groups(adapter, 1));
        cached.status = CacheItem.Status.DOWNLOADING;
        assertEquals(Arrays.asList(13, 14), groups(adapter, 0));
        cached.status = CacheItem.Status.DOWNLOADED;
        cached.complete = true;
        assertEquals(Arrays.asList(19, 14), groups(adapter, 0));

        adapter.cacheManager = null;
        p.setCurrentIndex(0);
        p.playerState = AudioService.State.Playing;
        assertEquals(Arrays.asList(16, 17, 18), groups(adapter, 0));
        p.playerState = AudioService.State.Paused;
        assertEquals(Arrays.asList(15, 17, 18), groups(adapter, 0));
        p.playerState = AudioService.State.Preparing;
        assertEquals(Arrays.asList(17), groups(adapter, 0));
        p.playerState = AudioService.State.Stopped;
        assertEquals(Arrays.asList(14), groups(adapter, 0));
    }

    /** The groups of the items of the row's context menu, in order. */
    private List<Integer> groups(AudioListAdapter adapter, int position) {
        final RecyclerView list = new RecyclerView(host.app);
        list.setAdapter(adapter);
        return groups(((ViewGroup) list.getChildAt(0)).getChildAt(position), position);
    }

    private List<Integer> groups(View row, int position) {
        final ContextMenuBuilder menu = new ContextMenuBuilder(host.app);
        row.createContextMenu(menu);
        final List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            assertEquals(position, menu.getItem(i).getItemId());
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    /** The next started service with the action, or null; the others before it are dropped. */
    private Intent started(String action) {
        for (Intent i; (i = shadowOf(host.app).getNextStartedService()) != null; ) {
            if (action.equals(i.getAction())) {
                return i;
            }
        }
        return null;
    }

    private void load(long maxAge) {
        shadowOf(host.app).clearBroadcastIntents();
        host.run(new Intent(PM + "action.LOAD", null, host.app, Audio133902_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge));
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
        final ViewGroup rows = rows(activity);
        final List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            titles.add(((TextView) rows.getChildAt(i).findViewById(R.id.audio_item_title)).getText().toString());
        }
        return titles;
    }

    private static Playlist list(Playlist.ShuffleMode shuffle, Playlist.RepeatMode repeat) {
        final Playlist p = new Playlist();
        p.path = "folder/list";
        p.items = new ArrayList<>(Arrays.asList(item("a.mp3", AudioItem.Type.ASSET),
                item("b.mp3", AudioItem.Type.ASSET), item("c.mp3", AudioItem.Type.ASSET)));
        p.shuffleMode = shuffle;
        p.repeatMode = repeat;
        return p;
    }

    private static AudioItem item(String uri, AudioItem.Type type) {
        final AudioItem.Builder builder = new AudioItem.Builder();
        builder.uri = uri;
        builder.title = uri;
        builder.type = type;
        return builder.build();
    }

}
