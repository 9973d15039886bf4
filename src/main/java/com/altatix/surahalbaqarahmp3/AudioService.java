package com.altatix.surahalbaqarahmp3;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;

/**
 * The playback service. Clients bind to it through a LocalBinder and send it
 * the PLAY, PAUSE, STOP, PREVIOUS and NEXT actions with startService(). It
 * plays the tracks of its playlist with a MediaPlayer and reports every
 * change with a broadcast in the category DEFAULT.
 * <p>
 * An asset track is opened from the playlist's folder in the assets, a
 * cached track from its file, and any other track is streamed from its uri.
 * At the end of a track the playlist advances under its repeat mode and
 * shuffle order; with repeat off the service stops after the last track.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener,
                   MediaPlayer.OnCompletionListener,
                   MediaPlayer.OnErrorListener {

    /** The states of the player. */
    public enum State {
        /** A track is being prepared; it starts once prepared. */
        Preparing,
        /** A track is playing. */
        Playing,
        /** A track is paused. */
        Paused,
        /** Nothing is playing. */
        Stopped
    }

    // Actions handled by onStartCommand()
    static final String ACTION_START = "com.altatix.surahalbaqarahmp3.audio.action.START";
    static final String ACTION_PLAY = "com.altatix.surahalbaqarahmp3.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.altatix.surahalbaqarahmp3.audio.action.PAUSE";
    static final String ACTION_STOP = "com.altatix.surahalbaqarahmp3.audio.action.STOP";
    static final String ACTION_PREVIOUS = "com.altatix.surahalbaqarahmp3.audio.action.PREVIOUS";
    static final String ACTION_NEXT = "com.altatix.surahalbaqarahmp3.audio.action.NEXT";

    // Broadcasts sent to the clients
    static final String BROADCAST_STATE_CHANGED =
            "com.altatix.surahalbaqarahmp3.broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
            "com.altatix.surahalbaqarahmp3.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED =
            "com.altatix.surahalbaqarahmp3.broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED =
            "com.altatix.surahalbaqarahmp3.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.altatix.surahalbaqarahmp3.broadcast.ERROR";

    // Extras of the actions and broadcasts
    static final String EXTRA_TRACK_INDEX = "com.altatix.surahalbaqarahmp3.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "com.altatix.surahalbaqarahmp3.extra.PLAYER_TYPE";
    static final String EXTRA_STATE = "com.altatix.surahalbaqarahmp3.extra.STATE";
    static final String EXTRA_NOW_PLAYING_TEXT =
            "com.altatix.surahalbaqarahmp3.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = "com.altatix.surahalbaqarahmp3.extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = "com.altatix.surahalbaqarahmp3.extra.ERROR_MESSAGE";

    /** The number of times a failed stream is tried again before the error is reported. */
    private static final int MAX_RETRIES = 3;

    /**
     * How many times the current stream has been tried again after an error. Clients reset it to
     * 0 whenever the user starts something.
     */
    public int retryCount = 0;

    /** The player, or null when no track is loaded. */
    private MediaPlayer player;

    /** True once the player is prepared, until it is released. */
    private boolean prepared;

    /** True if the current track is streamed from its uri. */
    private boolean streaming;

    /** The player state; playlist.playerState follows it. */
    private State state = State.Stopped;

    /** The playlist; may be null. */
    private Playlist playlist;

    /** The audio cache, handed over by the activity; may be null. */
    CacheManager cacheManager;

    /** The track that the player is on, or null if there has been none. */
    private AudioItem currentItem;

    /** The repeat mode used while there is no playlist. */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

    /** The player type of the last play request, echoed in the state broadcasts. */
    private int playerType;

    /** True if a pause caused by a transient loss of the audio focus ends when it comes back. */
    private boolean autoResume;

    /** Pauses on a loss of the audio focus and resumes on its return if autoResume is set. */
    private final AudioManager.OnAudioFocusChangeListener focusListener =
            new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(final int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                if (autoResume && state == State.Paused) {
                    resume();
                }
                autoResume = false;
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                if (state == State.Playing) {
                    pause();
                    autoResume = true;
                }
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                autoResume = false;
                pause();
            }
        }
    };

    // <editor-fold defaultstate="collapsed" desc="Service">
    @Override
    public IBinder onBind(final Intent intent) {
        return new LocalBinder<>(this);
    }

    /**
     * Carries out the PLAY, PAUSE, STOP, PREVIOUS and NEXT actions. START, the
     * action that clients bind with, asks for nothing more.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        final String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            previous();
        } else if (ACTION_NEXT.equals(action)) {
            next();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        getAudioManager().abandonAudioFocus(focusListener);
        super.onDestroy();
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Client calls">
    /** @return the action that plays the track given by the TRACK_INDEX extra. */
    public String getActionPlay() {
        return ACTION_PLAY;
    }

    /** @return the action that pauses the player. */
    public String getActionPause() {
        return ACTION_PAUSE;
    }

    /** @return the action that stops the player. */
    public String getActionStop() {
        return ACTION_STOP;
    }

    /** @return the action that plays the previous track. */
    public String getActionPrevious() {
        return ACTION_PREVIOUS;
    }

    /** @return the action that plays the next track. */
    public String getActionNext() {
        return ACTION_NEXT;
    }

    public State getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Makes the playlist the service's own; it takes the service's state.
     *
     * @param newPlaylist The playlist, or null.
     */
    public void setPlaylist(final Playlist newPlaylist) {
        playlist = newPlaylist;
        if (playlist != null) {
            playlist.playerState = state;
        }
    }

    /**
     * @param resume true if a pause caused by a transient loss of the audio
     *               focus is to end when the focus comes back.
     */
    public void setAutoResume(final boolean resume) {
        autoResume = resume;
    }

    /** @return true if the player holds a prepared track (playing or paused). */
    public boolean isPrepared() {
        return player != null && prepared;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /** @return true if the current track is streamed rather than read from a file. */
    public boolean isStreaming() {
        return streaming && state != State.Stopped;
    }

    /** @return the title of the current track, or the no_track text if there is none. */
    public String getNowPlayingText() {
        if (currentItem != null) {
            if (currentItem.title != null && currentItem.title.length() > 0) {
                return currentItem.title;
            }
            if (currentItem.uri != null && currentItem.uri.length() > 0) {
                return currentItem.uri;
            }
        }
        return getString(R.string.no_track);
    }

    /** @return the track that the player is on, or null. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * Moves a prepared track to a position and broadcasts it.
     *
     * @param millis The position in milliseconds.
     */
    public void seekTo(final int millis) {
        if (isPrepared()) {
            player.seekTo(millis);
            final Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, millis);
            sendBroadcast(intent);
        }
    }

    /** @return the position in milliseconds, or -1 if no track is prepared. */
    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** @return the duration in milliseconds, or -1 if no track is prepared. */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    /** @param mode The repeat mode for the service and its playlist. */
    public void setRepeatMode(final Playlist.RepeatMode mode) {
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Actions">
    /**
     * Plays a track of the playlist. The track that the player is already on
     * goes on playing, or resumes if paused; any other starts from the
     * beginning.
     *
     * @param index The index of the track, or -1 for the playlist's current
     *              track (the first if there is none).
     */
    private void play(final int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        int ndx = index;
        if (!playlist.isValidIndex(ndx)) {
            ndx = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        if (state != State.Stopped && AudioItem.isSame(playlist.getItem(ndx), currentItem)) {
            playlist.setCurrentIndex(ndx);
            if (state == State.Paused) {
                resume();
            }
        } else {
            startTrack(ndx);
        }
    }

    /** Continues a paused track; one paused while preparing starts once prepared. */
    private void resume() {
        requestAudioFocus();
        if (isPrepared()) {
            player.start();
            setState(State.Playing);
        } else {
            setState(State.Preparing);
        }
    }

    /** Pauses the track, if one is playing or being prepared. */
    private void pause() {
        if (state == State.Playing) {
            player.pause();
            setState(State.Paused);
        } else if (state == State.Preparing) {
            setState(State.Paused);
        }
    }

    /** Stops the player and releases it. */
    private void stop() {
        releasePlayer();
        streaming = false;
        if (state != State.Stopped) {
            setState(State.Stopped);
        }
        getAudioManager().abandonAudioFocus(focusListener);
        stopSelf();
    }

    /** Plays the previous track; at the first track with repeat off, restarts it. */
    private void previous() {
        if (playlist != null) {
            if (playlist.previous()) {
                startTrack(playlist.getCurrentIndex());
            } else {
                seekTo(0);
            }
        }
    }

    /** Plays the next track, if there is one. */
    private void next() {
        if (playlist != null && playlist.next(Playlist.AdvanceType.MANUAL)) {
            startTrack(playlist.getCurrentIndex());
        }
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Player">
    /**
     * Makes a track the current one and prepares a new player for it.
     *
     * @param index The index of the track in the playlist.
     */
    private void startTrack(final int index) {
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        setState(State.Preparing);

        final Intent trackIntent = newBroadcast(BROADCAST_TRACK_CHANGED);
        trackIntent.putExtra(EXTRA_TRACK_INDEX, index);
        sendBroadcast(trackIntent);
        final Intent textIntent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        textIntent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        sendBroadcast(textIntent);

        requestAudioFocus();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            final String cachedPath = getCachedPath(currentItem);
            if (currentItem.isAsset()) {
                streaming = false;
                final String folder = playlist.folder;
                final AssetFileDescriptor afd = getAssets().openFd(
                        folder != null && folder.length() > 0 ?
                        folder + "/" + currentItem.uri : currentItem.uri);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                                         afd.getLength());
                } finally {
                    afd.close();
                }
            } else if (cachedPath != null) {
                streaming = false;
                player.setDataSource(cachedPath);
            } else {
                streaming = true;
                player.setDataSource(currentItem.uri);
            }
            player.prepareAsync();
        } catch (final IOException | RuntimeException e) {
            onPlaybackError();
        }
    }

    /**
     * Returns the file of the track in the audio cache that the activity
     * hands over, when the track is downloaded and its file is there.
     *
     * @param item The track.
     *
     * @return The path of its cached file, or null to stream the track.
     */
    private String getCachedPath(final AudioItem item) {
        final CacheManager cache = cacheManager;
        if (cache != null && item != null && item.isCacheable() && cache.isCached(item.uri)) {
            final String path = cache.getPath(item.uri);
            if (path.length() > 0 && new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    /** Releases the player, if there is one. */
    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    @Override
    public void onPrepared(final MediaPlayer mediaPlayer) {
        prepared = true;
        // A track paused while it was prepared stays paused
        if (state == State.Preparing) {
            player.start();
            setState(State.Playing);
        }
    }

    @Override
    public void onCompletion(final MediaPlayer mediaPlayer) {
        if (playlist != null && playlist.next(Playlist.AdvanceType.END_OF_TRACK)) {
            startTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(final MediaPlayer mediaPlayer, final int what, final int extra) {
        onPlaybackError();
        return true;
    }

    /**
     * Tries a failed stream again while retries are left and the network is
     * there; else stops and broadcasts the error.
     */
    private void onPlaybackError() {
        if (streaming && retryCount < MAX_RETRIES && NetworkUtils.isAvailable()) {
            retryCount++;
            startTrack(playlist.getCurrentIndex());
        } else {
            final String message = getString(R.string.playback_error, getNowPlayingText());
            stop();
            final Intent intent = newBroadcast(BROADCAST_ERROR);
            intent.putExtra(EXTRA_ERROR_MESSAGE, message);
            sendBroadcast(intent);
        }
    }
    // </editor-fold>

    /**
     * Sets the state, copies it to the playlist and broadcasts it.
     *
     * @param newState The new state.
     */
    private void setState(final State newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        final Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        sendBroadcast(intent);
    }

    /**
     * @param action The broadcast action.
     *
     * @return A broadcast intent in the category DEFAULT.
     */
    private static Intent newBroadcast(final String action) {
        final Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private AudioManager getAudioManager() {
        return (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    }

    /** Asks for the audio focus for music playback. */
    private void requestAudioFocus() {
        getAudioManager().requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC,
                                            AudioManager.AUDIOFOCUS_GAIN);
    }
}
