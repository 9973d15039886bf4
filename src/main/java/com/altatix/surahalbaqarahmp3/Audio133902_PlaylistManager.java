/*
 * Runs playlist load, expand and save requests in the background, one intent at a time on the
 * IntentService worker thread, and hands the resulting playlist to the rest of the app through a
 * static field. Progress is stored as a status name in SharedPreferences, so other components can
 * query it through the static helpers. Each outcome is announced by a broadcast. A CANCEL intent
 * is caught in onStartCommand on the main thread, where it sets a volatile flag and marks the
 * active store or expander as cancelled; the worker checks these after its load or expand step.
 */
package com.altatix.surahalbaqarahmp3;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The volatile fields are written by the worker thread in onHandleIntent and also read or changed
 * from onStartCommand and onDestroy on the main thread, so each write has to be visible across
 * threads.
 */
public class Audio133902_PlaylistManager extends IntentService {

    /**
     * Static, so it is kept across instances of the service
     */
    private static Playlist currentPlaylist;

    /**
     * Replaced by every load and save, so it refers to the most recent store handled by this
     * instance.
     */
    private volatile Playlist.PlaylistStore fileStore;
    /**
     * Assigned only by an EXPAND request, and left holding the last expander after that request
     * ends.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the last value given to setStatus; broadcastError reads it for the STATUS extra, so
     * callers set the status before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set to true only by a CANCEL intent and never set back to false, so it stays true for the
     * rest of this instance's life.
     */
    private volatile boolean cancelled = false;

    public Audio133902_PlaylistManager() {
        super("Audio133902_PlaylistManager");
    }

    /**
     * Returns null until a load or expand succeeds or setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns a playlist only when the store loads, is neither cancelled nor FAILED, and is fresh
     * enough; otherwise it returns null. A cancelled or failed store sets no status here, so the
     * caller's LOADING status stays in place.
     */
    private Playlist loadPlaylist(String filename, long threshold) {
        Playlist p = null;
        fileStore = new Playlist.PlaylistStore();
        if (fileStore != null) {
            try {
                // The clock is read before loading, so the time spent reading the file is not
                // counted toward the store's age.
                long currentMillis = System.currentTimeMillis();
                // load file store info
                fileStore.load(this, filename);
                // check if the file is in a reusable state
                if (!fileStore.isCancelled() &&
                        fileStore.state != Playlist.PlaylistStore.StoreState.FAILED) {
                    // check if the file store is still fresh
                    long delta = currentMillis - fileStore.timestamp;
                    // A threshold of zero or less turns off the age check. A timestamp in the
                    // future (delta below zero) counts as stale. For example, with the default
                    // one-day threshold of 86,400,000 ms, a store saved 90,000,000 ms ago is
                    // STALE.
                    if (threshold > 0 && (delta < 0 || delta > threshold)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        p = new Playlist(fileStore, this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException nfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    /**
     * Reads the persisted status without needing a running service instance.
     * PlaylistStatus.valueOf throws if the stored text is not an exact constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus st = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                "com.altatix.surahalbaqarahmp3.Audio133902.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
            st = PlaylistStatus.valueOf(prefs.getString("STATUS", st
                    .name()));
        return st;
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * Sets SAVING, then either SAVED with a PLAYLIST_SAVED broadcast, or ERROR_SAVING with an
     * error broadcast. A null playlist, a null filename or an empty filename goes straight to the
     * error.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            fileStore = new Playlist.PlaylistStore(playlist);
            if (fileStore != null) {
                // The store's state shows a save in progress, so onDestroy and CANCEL can see what
                // the store is doing.
                fileStore.state = Playlist.PlaylistStore.StoreState.SAVING;
                DataOutputStream out = null;
                try {
                    try {
                        // open the file for writing
                        out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename,
                                Context.MODE_PRIVATE)));
                        // save store to file
                        fileStore.save(out);
                        fileStore.state = Playlist.PlaylistStore.StoreState.COMPLETED;
                    } catch (IOException ex) {
                        fileStore.state = Playlist.PlaylistStore.StoreState.FAILED;
                        // Rethrown so the outer catch reports the error after the finally block
                        // has closed the stream.
                        throw ex;
                    } finally {
                        // close the open stream
                        if (out != null) {
                            // Flushing inside try lets close run even when flush throws. An
                            // exception from either call also reaches the outer catch.
                            try {
                                out.flush();
                            } finally {
                                out.close();
                            }
                        }
                    }
                    // Reached only when writing, flushing and closing all succeeded.
                    setStatus(PlaylistStatus.SAVED);
                    // broadcast that playlist has been saved
                    Intent intent = new Intent();
                    intent.setAction("com.altatix.surahalbaqarahmp3.Audio133902.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.altatix.surahalbaqarahmp3.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(intent);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Uses commit rather than apply, so the call blocks until the value is written and a later
     * readStatus from another component sees it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sp =
                getSharedPreferences("com.altatix.surahalbaqarahmp3.Audio133902.PlaylistManager",
                        Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Either id argument may be null, and a null id is left out of the broadcast.
     */
    private void broadcastError(String filename, String playlistId) {
        // broadcast an error
        Intent intent = new Intent();
        intent.setAction("com.altatix.surahalbaqarahmp3.Audio133902.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.altatix.surahalbaqarahmp3.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.altatix.surahalbaqarahmp3.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.altatix.surahalbaqarahmp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }

    /**
     * True only while an expand request has EXPANDING as the latest persisted status.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Reports whether the persisted status shows a load or an expand in progress.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Reports whether the persisted status shows a save or an expand in progress.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * A store still loading or saving is marked CANCELLED unless the status is SAVING, so a save
     * under way is not flagged. A pending or running expander is cancelled.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && fileStore != null &&
                (fileStore.state ==
                        Playlist.PlaylistStore.StoreState.LOADING || fileStore.state ==
                        Playlist.PlaylistStore.StoreState.SAVING)) {
            fileStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
        }

        if (expander != null && (expander.state ==
                Playlist.PlaylistExpander.ExpanderState.PENDING || expander.state ==
                Playlist.PlaylistExpander.ExpanderState.RUNNING)) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Dispatches on the action string. Any action that matches none of the four is ignored.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        if ("com.altatix.surahalbaqarahmp3.Audio133902.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(
                    "com.altatix.surahalbaqarahmp3.PlaylistManager.extra.FILENAME");
            // When the extra is missing, the maximum age defaults to one day.
            long threshold = intent.getLongExtra(
                    "com.altatix.surahalbaqarahmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", AlarmManager.INTERVAL_DAY);
            if (filename != null && !"".equals(filename)) {
                Playlist playlist = loadPlaylist(filename, threshold);
                // Cancellation is checked after loading and wins over the result, so even a
                // successfully loaded playlist is dropped once a CANCEL has arrived.
                if (cancelled || (fileStore != null && fileStore.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    // broadcast that playlist load has been cancelled
                    broadcastError(filename, null);
                } else if (playlist == null) {
                    // broadcast that playlist could not be loaded
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.altatix.surahalbaqarahmp3.Audio133902.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.altatix.surahalbaqarahmp3.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra("com.altatix.surahalbaqarahmp3.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcastIntent);
                } else {
                    // broadcast that playlist has been loaded via static variable
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.altatix.surahalbaqarahmp3.Audio133902.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static field is set before the broadcast, so receivers can read the
                        // playlist as soon as they are notified.
                        setCurrentPlaylist(playlist);
                        broadcastIntent.putExtra("com.altatix.surahalbaqarahmp3.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcastIntent);
                    }
                }
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                // broadcast an error
                broadcastError(filename, null);
            }
        } else if ("com.altatix.surahalbaqarahmp3.Audio133902.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Works on a snapshot of the static playlist taken at the start of the request.
            Playlist source = currentPlaylist;
            String filename = null;
            Playlist expanded = null;
            if (source != null) {
                // Each resource id defaults to 0 when the extra is missing.
                int files = intent.getIntExtra("com.altatix.surahalbaqarahmp3.PlaylistManager.extra.FILES_RES_ID", 0),
                        titles = intent.getIntExtra("com.altatix.surahalbaqarahmp3.PlaylistManager.extra.TITLES_RES_ID", 0),
                        descriptions = intent.getIntExtra("com.altatix.surahalbaqarahmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0),
                        track_types = intent.getIntExtra("com.altatix.surahalbaqarahmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                filename = intent.getStringExtra("com.altatix.surahalbaqarahmp3.PlaylistManager.extra.FILENAME");
                // A null filename passes the empty-string test, so save can still be true.
                // savePlaylist then rejects the null name with ERROR_SAVING.
                boolean save = !"".equals(filename) && intent.getBooleanExtra("com.altatix.surahalbaqarahmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                // don't continue if cancelled by the user
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    // broadcast that playlist expansion has been cancelled
                    broadcastError(null, source.id);
                } else if (source != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The new expander takes id and title from the source, and the other
                        // metadata is copied onto it. The four string arrays are passed together
                        // to expand.
                        expander = new Playlist.PlaylistExpander(source.id, source.title);
                        if (expander != null) {
                            String[] s_files = resources.getStringArray(files),
                                    s_titles = resources.getStringArray(titles),
                                    s_descriptions = resources.getStringArray(descriptions),
                                    s_types = resources.getStringArray(track_types);
                            expander.description = source.description;
                            expander.author = source.author;
                            expander.category = source.category;
                            expander.language = source.language;
                            expanded = expander.expand(s_files, s_titles, s_descriptions, s_types).getPlaylist();
                        }
                    }
                }
                // A cancelled expander is checked first. When only the cancelled flag is set, the
                // first branch above has already reported it, and the else-if below is skipped so
                // no second result goes out.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    // broadcast that playlist expansion has been cancelled
                    broadcastError(null, source.id);
                } else if (!cancelled) {
                    if (expanded == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        // broadcast an error
                        broadcastError(null, source.id);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        // broadcast that playlist has been expanded via static variable
                        if (expanded != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.altatix.surahalbaqarahmp3.Audio133902.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before broadcasting the id, so receivers can fetch the expanded
                            // playlist through getCurrentPlaylist.
                            setCurrentPlaylist(expanded);
                            broadcastIntent.putExtra("com.altatix.surahalbaqarahmp3.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            sendBroadcast(broadcastIntent);
                        }
                        // save playlist if filename set
                        if (save) {
                            savePlaylist(expanded, filename);
                        }
                    }
                }
            } else {
                // There was no current playlist to expand, so the error broadcast carries neither
                // a filename nor an id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                // broadcast an error
                broadcastError(null, null);
            }
        } else if ("com.altatix.surahalbaqarahmp3.Audio133902.PlaylistManager.action.SAVE".equals(action)) {
            // Saves the static playlist. When nothing has been loaded or expanded, savePlaylist
            // gets null and reports ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(
                    "com.altatix.surahalbaqarahmp3.PlaylistManager.extra.FILENAME");
            savePlaylist(currentPlaylist, filename);
        } else if ("com.altatix.surahalbaqarahmp3.Audio133902.PlaylistManager.action.CANCEL".equals(action)) {
            // cancellation is handled in onStartCommand
        }
    }

    /**
     * CANCEL is handled here on the main thread because the worker runs intents one by one and
     * would only reach CANCEL after the current request finished. super is still called, so the
     * intent is also queued, where onHandleIntent ignores it. stopSelf then asks the service to
     * stop.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.altatix.surahalbaqarahmp3.Audio133902.PlaylistManager.action.CANCEL".equals(action)) {
                // mark operation as cancelled, to be tested whenever appropriate
                cancelled = true;

                if (fileStore != null) {
                    fileStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
