/*
 * Drives playback end to end through the Audio133902 screen and AudioService. setUp gets the
 * service from AppHost, launches the screen, then reads the playlist from the service. It
 * registers every item's asset source with the shadow player so that preparing any track succeeds.
 * Each test acts through helpers (tap, click, select, advance) that end with host.settle(), so
 * queued work has run before the view text, visibility and service state are checked. The
 * data-source transform set in setUp is undone in tearDown.
 */
package com.altatix.surahalbaqarahmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Plays the shipped tracks through the screen and AudioService. Robolectric's media player stands in
 * for the audio device: each track is registered as a five-second medium.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Length of every track in milliseconds. The "0:05" total time and the end-of-track advances
     * depend on it being 5000.
     */
    private static final int DURATION = 5000;

    private final AppHost host = new AppHost();
    private Audio133902 activity;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() throws Exception {
        // An asset reaches the player as (descriptor, offset, length); name it by its offset in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        service = host.service(AudioService.class);
        activity = (Audio133902) host.launch().get();
        // The playlist is read after launch because a launch hands the service a new playlist (see
        // the shuffle test). Items registered below are therefore the ones the screen is playing.
        playlist = service.getPlaylist();
        for (final AudioItem item : playlist.items) {
            // The second argument is the shadow player's preparation delay, so prepare completes
            // with no wait. The key must equal what source(item) builds, "asset@" plus the asset's
            // offset.
            ShadowMediaPlayer.addMediaInfo(source(item), new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        }
    }

    @After
    public void tearDown() {
        // Resets the transform so the "asset@" naming does not leak into other tests.
        DataSource.reset();
    }

    @Test
    public void tappingARowPlaysItAndShowsItsTitleAndTotalTime() {
        tap(1);
        assertEquals(title(1), text(R.id.track_title));
        // 5000 ms shown as minutes:seconds gives "0:05".
        assertEquals("0:05", text(R.id.time_total));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        assertEquals(View.GONE, visibility(R.id.play));
    }

    @Test
    public void controlsPauseResumeMoveSeekAndStop() {
        tap(0);
        click(R.id.pause);
        assertEquals(View.VISIBLE, visibility(R.id.play));
        // After 500 ms of main-looper time, the paused screen hides the current time.
        advance(500);
        assertEquals(View.INVISIBLE, visibility(R.id.time_current));

        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(View.VISIBLE, visibility(R.id.time_current));

        click(R.id.next);
        assertEquals(title(1), text(R.id.track_title));
        click(R.id.prev);
        assertEquals(title(0), text(R.id.track_title));

        final SeekBar bar = (SeekBar) activity.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would call it. The 3000 ms
        // becomes the player position and shows as "0:03".
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 3000, true);
        host.settle();
        assertEquals(3000, service.getCurrentPosition());
        assertEquals("0:03", text(R.id.time_current));

        // Stop from the options menu returns the bar and the current time to zero and shows play
        // again.
        shadowOf(activity).clickMenuItem(R.id.stop);
        host.settle();
        assertEquals(0, bar.getProgress());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, visibility(R.id.play));
    }

    @Test
    public void shuffleAndRepeatControlsSetTheModesThatNextFollows() throws Exception {
        tap(0);
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        // The order drawn is random; one that differs from the list's own makes the step visible.
        playlist.shuffleOrder = new ArrayList<>(Arrays.asList(0, 2, 1));
        // The current index is 0, at position 0 of the order, so next takes position 1, which is
        // index 2.
        click(R.id.next);
        assertEquals(title(2), text(R.id.track_title));

        // One press on the repeat indicator moves from off to ONE_TRACK.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());

        // A new screen hands the service its playlist in the kept modes.
        host.launch();
        assertNotSame(playlist, service.getPlaylist());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
    }

    @Test
    public void shareSendsTheListeningToTextOfThePlayingTrack() {
        tap(2);
        shadowOf(activity).clickMenuItem(R.id.share);
        final Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(activity.getString(R.string.listening_to, title(2)),
                sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void contextItemsPauseResumeRestartStopAndPlayTheirTrack() {
        tap(1);
        advance(2000);
        // Groups as used here: 16 pauses, 15 resumes, 18 restarts, 17 stops and 14 plays the row's
        // track.
        select(1, 16);
        assertTrue(service.isPaused());
        select(1, 15);
        assertTrue(service.isPlaying());
        select(1, 18);
        // Restart is checked as a position under one second, down from the 2000 ms reached before.
        assertTrue(service.getCurrentPosition() < 1000);
        assertEquals("0:00", text(R.id.time_current));
        select(1, 17);
        assertTrue(service.isStopped());
        select(2, 14);
        assertTrue(service.isPlaying());
        assertEquals(title(2), text(R.id.track_title));
    }

    @Test
    public void endOfTrackFollowsTheRepeatMode() {
        // Off: the last track ends the playback.
        tap(2);
        // Advancing by the whole duration lets the shadow player run the track to completion.
        advance(DURATION);
        assertTrue(service.isStopped());
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals(View.VISIBLE, visibility(R.id.play));

        // All tracks: the last track wraps to the first.
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        tap(2);
        advance(DURATION);
        assertTrue(service.isPlaying());
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(title(0), text(R.id.track_title));

        // One track: the track plays again from its start.
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
        // Track 0 is playing from the wrap above. Another full duration replays it instead of
        // moving on.
        advance(DURATION);
        assertTrue(service.isPlaying());
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.getCurrentPosition() < 1000);
    }

    @Test
    public void previousAtTheFirstTrackRestartsIt() {
        tap(0);
        advance(2000);
        // Previous at index 0 has no earlier track, so it restarts track 0 from its start.
        click(R.id.prev);
        assertTrue(service.isPlaying());
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.getCurrentPosition() < 1000);
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void aTrackThatCannotBeReadShowsTheErrorMessage() throws Exception {
        // Setting the data source for track 1 now throws. The title view shows playback_error with
        // the title instead of the title itself.
        ShadowMediaPlayer.addException(source(playlist.getItem(1)), new IOException("unreadable"));
        tap(1);
        assertTrue(service.isStopped());
        assertEquals(activity.getString(R.string.playback_error, title(1)), text(R.id.track_title));
        assertEquals(View.VISIBLE, visibility(R.id.play));
    }

    private DataSource source(final AudioItem item) throws IOException {
        // Opens the same asset path that the playlist names (folder + "/" + uri). toDataSource
        // passes the descriptor through the transform, so the key is "asset@" plus the start
        // offset. try-with-resources closes the descriptor once the key is built.
        try (AssetFileDescriptor afd = host.app.getAssets().openFd(playlist.folder + "/" + item.uri)) {
            return DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        }
    }

    private String title(final int index) {
        return playlist.getItem(index).title;
    }

    private View row(final int index) {
        // The recycler's first child is a group holding the rows, so a row's index is its child
        // index there.
        return ((ViewGroup) activity.recyclerView.getChildAt(0)).getChildAt(index);
    }

    private void tap(final int index) {
        row(index).performClick();
        host.settle();
    }

    private void click(final int id) {
        activity.findViewById(id).performClick();
        host.settle();
    }

    /** Picks the item of a group from the context menu that a long press on the row opens. */
    private void select(final int index, final int group) {
        // ContextMenuBuilder is filled by createContextMenu, as a long press would fill it. The
        // loop keeps the last item in the group. The match is sent straight to
        // onContextItemSelected.
        final ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(index).createContextMenu(menu);
        MenuItem found = null;
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                found = menu.getItem(i);
            }
        }
        assertNotNull("group " + group, found);
        activity.onContextItemSelected(found);
        host.settle();
    }

    private void advance(final int millis) {
        // idleFor moves the main looper's clock forward by millis and runs the tasks that fall
        // due, including the shadow player's completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.settle();
    }

    private String text(final int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int visibility(final int id) {
        return activity.findViewById(id).getVisibility();
    }
}
