package com.altatix.surahalbaqarahmp3;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * An audio cache service that downloads and saves multiple audio files.
 * The UI thread interfaces with the service through a LocalBinder.
 * This class provides most of the services business logic and the LocalBinder
 * provides the means used by other classes to interact with the service.
 * <p>
 * To download an audio file, the service calls
 * FileDownloader service
 * to download the file, the file is broadcasted and processed by the
 * FileDownloaderReceiver
 * class which updates the main audio cache and calls the listener.
 */

public class AudioCacheService extends Service implements CacheManager {

    // <editor-fold defaultstate="collapsed" desc="Member variables">
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Set when a save is handed to the saver, and cleared when that save's reply arrives or the
     * service is destroyed.
     */
    private boolean saving;
    /**
     * Name of the save in flight, or empty when there is none. Saver replies are matched against
     * this name.
     */
    private String savingFileName;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Empty until a load succeeds. onDestroy saves back to this file.
     */
    String loadedFileName = "";
    private boolean loading;
    private String loadingFileName;
    /**
     * Loaded once the current save settles. Cleared when that load starts.
     */
    String pendingLoadFileName = "";
    /**
     * The audio cache manager.
     */
    CacheManager cache = new AudioCacheMap();
    /**
     * Listens for cache status updates.
     */
    private CacheManager.CacheListener listener;
    private final Handler handler = new Handler();
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Service">
    /**
     * Returns the LocalBinder which provides a means
     * of communicating with the service.
     *
     * @param intent the intent that was used to bind to this service.
     * @return the LocalBinder.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {

        // Replaces a null cache or the EMPTY instance with a fresh map before the listener is
        // attached.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }

        // Every status change is relayed twice: once as a STATUS_CHANGE broadcast, and once to the
        // listener set through setListener, if there is one.
        cache.setListener(new CacheListener() {

            @Override
            public final void onStatusChanged(final String uri,
                                              final CacheItem.Status status) {
                AudioCacheService.this.broadcastStatus(uri, status);

                if (AudioCacheService.this.listener != null) {
                    AudioCacheService.this.listener.onStatusChanged(uri, status);
                }
            }
        });


        // register the file downloader receiver
        if (this.downloaderReceiver == null) {

            // Listens for the four outcomes the downloader reports. Registered once here and
            // unregistered in onDestroy.
            final IntentFilter filter = new IntentFilter(
                    "com.altatix.surahalbaqarahmp3.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.altatix.surahalbaqarahmp3.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.altatix.surahalbaqarahmp3.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.altatix.surahalbaqarahmp3.FileDownloader.broadcast.ERROR");
            // An intent that carries CATEGORY_DEFAULT matches only if the filter lists it too. A
            // filter may list categories that the intent lacks.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.downloaderReceiver = new FileDownloaderReceiver();

            if (this.downloaderReceiver != null) {
                this.registerAppReceiver(this.downloaderReceiver, filter);
            }

        }

        // register the cache saver broadcast receiver
        if (this.saverReceiver == null) {
            
            final IntentFilter filter = new IntentFilter(
                    "com.altatix.surahalbaqarahmp3.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.altatix.surahalbaqarahmp3.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.altatix.surahalbaqarahmp3.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.saverReceiver = new AudioCacheSaverReceiver();

            if (this.saverReceiver != null) {
                this.registerAppReceiver(this.saverReceiver, filter);
                this.saving = false;
                this.savingFileName = "";

            }

        }

        // register the cache loader broadcast receiver
        if (this.loaderReceiver == null) {
            
            final IntentFilter filter = new IntentFilter(
                    "com.altatix.surahalbaqarahmp3.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.altatix.surahalbaqarahmp3.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.altatix.surahalbaqarahmp3.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.loaderReceiver = new AudioCacheLoaderReceiver();

            if (this.loaderReceiver != null) {
                this.registerAppReceiver(this.loaderReceiver, filter);
                this.loading = false;
                this.loadingFileName = "";

            }

        }

    }

    private void registerAppReceiver(final BroadcastReceiver receiver,
                                     final IntentFilter filter) {
        // Android 13 added the export flag for runtime-registered receivers. NOT_EXPORTED keeps
        // broadcasts from other apps out. Apps targeting Android 14 or later must pass an export
        // flag, or registration throws a SecurityException.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onDestroy() {

        // All receivers are unregistered before the final save below, so no SAVED, CANCELLED or
        // ERROR reply to that save is handled by this service.
        if (this.downloaderReceiver != null) {
            this.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }

        if (this.saverReceiver != null) {
            this.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            // Clearing the in-flight save name before the final save keeps saveCache's duplicate
            // check from skipping that save when an earlier save under the same name never
            // reported back.
            this.saving = false;
            this.savingFileName = "";
        }

        if (this.loaderReceiver != null) {
            this.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loading = false;
            this.loadingFileName = "";
        }

        // save the cache file
        this.saveCache(this.loadedFileName);

        // The final save above writes back only to the file that was last loaded. With no
        // successful load, loadedFileName is empty and saveCache returns without saving. Detaching
        // the listener afterwards stops the map from calling back into this destroyed service.
        if (this.cache != null) {
            this.cache.setListener(null);
        }

        // From here every CacheManager method returns its fallback: an empty item, empty strings,
        // false or NONE. download and deleteCachedFile return false. The map already put into the
        // saver's intent is a separate reference and is not affected.
        this.cache = null;

    }

    /**
     * Handles the actions the service is started with.
     *
     * @param intent  the intent the represents the request.
     * @param flags   flags that describe the intent.
     * @param startId The id of the request.
     * @return START_NOT_STICKY.
     */
    @SuppressWarnings({"null", "ResultOfMethodCallIgnored"})
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        final String action = intent.getAction();

        // START needs nothing beyond onCreate, which has already registered the receivers.
        if (action.equals("com.altatix.surahalbaqarahmp3.AudioCache.action.START")) {
            ;
        } else if (action.equals("com.altatix.surahalbaqarahmp3.AudioCache.action.SAVE_CACHE")) {
            final String fileName = intent.getStringExtra("com.altatix.surahalbaqarahmp3.extra.FILENAME");
            // A missing or empty name falls back to the default cache file. Loading applies the
            // same rule.
            this.saveCache(fileName == null || fileName.length() == 0 ? "com.altatix.surahalbaqarahmp3_cache.dat"
                    : fileName);
        } else if (action.equals("com.altatix.surahalbaqarahmp3.AudioCache.action.LOAD_CACHE")) {
            final String fileName = intent.getStringExtra("com.altatix.surahalbaqarahmp3.extra.FILENAME");
            this.loadCache(fileName == null || fileName.length() == 0 ? "com.altatix.surahalbaqarahmp3_cache.dat"
                    : fileName);
        } else if (action.equals("com.altatix.surahalbaqarahmp3.AudioCache.action.SET_ITEM")) {
            ;
        } else if (action.equals("com.altatix.surahalbaqarahmp3.AudioCache.action.DOWNLOAD")) {
            this.download(intent.getStringExtra("com.altatix.surahalbaqarahmp3.extra.FROM_URI"),
                    intent.getBooleanExtra("com.altatix.surahalbaqarahmp3.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.altatix.surahalbaqarahmp3.extra.AUTOPLAY", false));
        } else if (action.equals("com.altatix.surahalbaqarahmp3.AudioCache.action.DELETE")) {
            this.deleteCachedFile(intent.getStringExtra("com.altatix.surahalbaqarahmp3.extra.FROM_URI"));
        }

        // If the process is killed, the service is not recreated until a new start request
        // arrives.
        return Service.START_NOT_STICKY;

    }

    /**
     * Called when all clients have unbound from the service.
     *
     * @param intent the intent that was used to bind to this service.
     * @return true so that onRebind() is called when clients bind again.
     */
    @Override
    public boolean onUnbind(final Intent intent) {
        
        return true;
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="CacheManager Methods">
    /**
     * Gets the cache item of a file.
     *
     * @param uri the file's uri.
     * @return the cache item.
     */
    @Override
    public final CacheItem getItem(final String uri) {

        return this.cache != null ? this.cache.getItem(uri) : CacheItem.empty();
    }

    /**
     * Gets the path to the cache directory.
     *
     * @return the cache directory.
     */
    @Override
    public final String getCacheDirectory() {

        return this.cache != null ? this.cache.getCacheDirectory() : "";
    }

    /**
     * Sets the cache listener.
     *
     * @param listener the listener to set.
     */
    @Override
    public final void setListener(final CacheListener listener) {

        this.listener = listener;
    }

    /**
     * Sets the progress of a queued item.
     *
     * @param fromPath the file's uri.
     * @param progress the progress to set.
     */
    @Override
    public final void setProgress(final String fromPath, final int progress) {

        if (this.cache != null) {
            this.cache.setProgress(fromPath, progress);
        }

    }

    /**
     * Sets the status and progress of a queued item.
     *
     * @param fromPath the file's uri.
     * @param progress the progress to set.
     * @param status   the status to set.
     */
    @Override
    public final void setProgressAndState(final String fromPath,
                                          final int progress, final CacheItem.Status status) {

        if (this.cache != null) {
            this.cache.setProgressAndState(fromPath, progress, status);
        }

    }

    /**
     * Sets the status of a queued item.
     *
     * @param fromPath the file's uri.
     * @param status   the status to set.
     */
    @Override
    public final void setStatus(final String fromPath,
                                final CacheItem.Status status) {

        if (this.cache != null) {
            this.cache.setStatus(fromPath, status);
        }

    }

    /**
     * Sets the path of a queued item.
     *
     * @param fromPath the file's uri.
     * @param path     the file's path.
     */
    @Override
    public final void setPath(final String fromPath, final String path) {

        if (this.cache != null) {
            this.cache.setPath(fromPath, path);
        }

    }

    /**
     * Sets the completion state of a queued item.
     *
     * @param fromPath the file's uri.
     * @param complete true to set as complete, false to set as
     *                 incomplete.
     */
    @Override
    public final void setComplete(final String fromPath,
                                  final boolean complete) {

        if (this.cache != null) {
            this.cache.setComplete(fromPath, complete);
        }

    }

    /**
     * Queues a file for download, or reports it as already cached.
     *
     * @param fromPath  the file's uri.
     * @param overwrite true to download even if the file is already cached.
     * @param autoplay  whether the file should play once it is available.
     * @return true if the file is cached or was queued, false otherwise.
     */
    public final boolean download(final String fromPath,
                                  final boolean overwrite, final boolean autoplay) {

        // True is returned both when the file is already on disk and when a download was handed to
        // the downloader.
        boolean result = true;

        if (this.cache != null && fromPath != null && fromPath.length() > 0) {

            // A cached entry whose file has gone from disk falls through to the code below and is
            // downloaded again.
            if (!overwrite && this.cache.isCached(fromPath)) {
                // If it has been cached and not yet deleted, set it's status
                // to READY, and
                // call the listener
                final String toPath = this.cache.getPath(fromPath);

                if (new File(toPath).exists()) {

                    this.cache.setStatus(fromPath, CacheItem.Status.READY);

                    // send an already in cache broadcast
                    final Intent intent = new Intent();
                    intent.setAction("com.altatix.surahalbaqarahmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.altatix.surahalbaqarahmp3.extra.FROM_URI", fromPath);
                    intent.putExtra("com.altatix.surahalbaqarahmp3.extra.TO_PATH", toPath);
                    intent.putExtra("com.altatix.surahalbaqarahmp3.extra.AUTOPLAY", autoplay);

                    this.sendBroadcast(intent);

                    // Returns before the network check, so an item already on disk is reported
                    // even when offline.
                    return result;

                }

            }

            // When offline, the item's status and path are left as they were and false is
            // returned.
            if (!NetworkUtils.isAvailable()) {

                result = false;

            } else {

                // The receiver ignores downloader replies for uris the cache does not contain, so
                // the entry's status and path are written here before the downloader is started.
                this.cache.setStatus(fromPath, CacheItem.Status.QUEUED);
                final File saveDir = new File(this.cache.getCacheDirectory());
                // The result is ignored; mkdirs also returns false when the directory already
                // exists.
                saveDir.mkdirs();
                // The cache generates the destination path and stores it, and the TO_PATH extra
                // below reads it back from the cache.
                final String toPath = this.cache.createPath(fromPath);
                this.cache.setPath(fromPath, toPath);
                final Intent intent = new Intent(this,
                        FileDownloader.class);
                intent.putExtra("com.altatix.surahalbaqarahmp3.extra.FROM_URI", fromPath);
                intent.putExtra("com.altatix.surahalbaqarahmp3.extra.TO_PATH", this.cache.getPath(fromPath));
                intent.putExtra("com.altatix.surahalbaqarahmp3.extra.ACCEPT_HEADER",
                        "audio/*");
                intent.putExtra("com.altatix.surahalbaqarahmp3.extra.AUTOPLAY", autoplay);
                intent.putExtra("com.altatix.surahalbaqarahmp3.extra.OVERWRITE", false);
                final ArrayList<String> mimeTypes = new ArrayList<>();
                mimeTypes.add("text/html");
                intent.putStringArrayListExtra(
                        "com.altatix.surahalbaqarahmp3.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                this.startService(intent);

            }

        } else {

            // Returns false for a missing or empty uri, and after onDestroy has cleared the cache.
            result = false;

        }

        return result;

    }

    /**
     * A generic error with an empty FILE extra. It is used for saver and loader failures and for
     * downloader errors that arrive without a message.
     */
    final void broadcastError() {

        final Intent intent = new Intent();
        intent.setAction("com.altatix.surahalbaqarahmp3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.altatix.surahalbaqarahmp3.extra.FILE", "");
        this.sendBroadcast(intent);

    }

    final void broadcastStatus(final String fromPath,
                               final CacheItem.Status status) {

        final Intent intent = new Intent();
        intent.setAction("com.altatix.surahalbaqarahmp3.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent by enum name, so receivers have to map it back with Status.valueOf.
        // Renaming a constant changes what is broadcast.
        intent.putExtra("com.altatix.surahalbaqarahmp3.extra.STATUS", status.name());
        intent.putExtra("com.altatix.surahalbaqarahmp3.extra.FILE", fromPath);
        this.sendBroadcast(intent);

    }

    /**
     * Determines if a path has been added to the cache.
     *
     * @param fromPath the file's uri.
     * @return true if the item is contained in the cache, false otherwise.
     */
    @Override
    public final boolean contains(final String fromPath) {

        return this.cache != null ? this.cache.contains(fromPath) : false;
    }

    /**
     * Determines if a file was successfully downloaded.
     *
     * @param fromPath the file's uri.
     * @return true if the file has been downloaded, false otherwise.
     */
    @Override
    public final boolean isCached(final String fromPath) {

        return this.cache != null ? this.cache.isCached(fromPath) : false;
    }

    /**
     * Gets the file's status.
     *
     * @param fromPath the file's uri.
     * @return the status.
     */
    @Override
    public final CacheItem.Status getStatus(final String fromPath) {

        return this.cache != null ? this.cache.getStatus(fromPath)
                : CacheItem.Status.NONE;
    }

    /**
     * Gets the file's path.
     *
     * @param fromPath the file's uri.
     * @return the file's path.
     */
    @Override
    public final String getPath(final String fromPath) {

        return this.cache != null ? this.cache.getPath(fromPath) : "";
    }

    /**
     * Gets the file name portion of the saved path.
     *
     * @param fromPath the file's uri.
     * @return the file name for the provided uri.
     */
    @Override
    public final String getFileName(final String fromPath) {

        return this.cache != null ? this.cache.getFileName(fromPath) : "";
    }

    /**
     * Creates the local path that is used as the download
     * destination.
     *
     * @param fromPath the file's uri.
     * @return the local path that is used as the download
     * destination.
     */
    @Override
    public final String createPath(final String fromPath) {

        return this.cache != null ? this.cache.createPath(fromPath) : "";
    }

    /**
     * Records a playback position on the item of a file that the cache contains.
     *
     * @param fromPath the file's uri.
     * @param position the position in milliseconds.
     */
    final void setPosition(final String fromPath, final int position) {

        if (this.cache != null && this.cache.contains(fromPath)) {
            this.cache.getItem(fromPath).position = position;
        }

    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Cache Operations">
    /**
     * Saves the audio cache to disk.
     *
     * @param fileName the file to save to.
     */
    final void saveCache(final String fileName) {

        if (fileName == null || fileName.length() <= 0 || this.cache == null) {
            return;
        }

        // Only a save already in flight under the same name is skipped. A save under another name
        // takes over savingFileName, and replies for the earlier save then no longer match and are
        // ignored.
        if (fileName.equals(this.savingFileName)) {
            return;
        }

        final Intent intent = new Intent(this,
                AudioCacheSaver.class);

        // The cache must be an AudioCacheMap here; any other CacheManager makes this cast throw a
        // ClassCastException.
        intent.putExtra("com.altatix.surahalbaqarahmp3.extra.AUDIO_CACHE", (AudioCacheMap) this.cache);
        intent.putExtra("com.altatix.surahalbaqarahmp3.extra.FILENAME", fileName);
        this.saving = true;
        this.savingFileName = fileName;
        this.startService(intent);

    }

    /**
     * Loads the audio cache from disk.
     *
     * @param fileName the file to load.
     */
    final void loadCache(final String fileName) {

        if (fileName == null || fileName.length() <= 0 || this.cache == null) {
            return;
        }

        // Only a load already in flight under the same name is skipped. A load under another name
        // takes over loadingFileName, and replies for the earlier load are then ignored.
        if (fileName.equals(this.loadingFileName)) {
            return;
        }

        final Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.altatix.surahalbaqarahmp3.extra.FILENAME", fileName);
        this.loading = true;
        this.loadingFileName = fileName;

        this.startService(intent);
        // Starting the pending name directly clears it, so the same file is not loaded again once
        // a save settles.
        if (fileName.equals(this.pendingLoadFileName)) {
            this.pendingLoadFileName = "";
        }

    }

    /**
     * Deletes the downloaded file of a cached item and marks the item as
     * not complete.
     *
     * @param fromPath the file's uri.
     * @return false if the item is not cached or cannot be handled, true
     * otherwise.
     */
    public final boolean deleteCachedFile(final String fromPath) {

        boolean result = true;

        if (this.cache != null && fromPath != null && fromPath.length() > 0) {

            // Deleting is refused while the network is unavailable. It is also refused for uris
            // that are not cached.
            if (NetworkUtils.isAvailable()) {

                if (this.cache.isCached(fromPath)) {

                    final String toPath = this.cache.getPath(fromPath);

                    // An empty stored path leaves the entry untouched and still returns true.
                    if (toPath != null && toPath.length() > 0) {

                        final File file = new File(toPath);

                        // The file is deleted in the background, so true means only that the
                        // deletion was started. The outcome arrives later as a DELETED or ERROR
                        // broadcast.
                        if (file.exists()) {

                            (new DeleteFileTask(new DeleteFileTask.DeleteListener() {

                                @Override
                                public final void onDeleted(final boolean deleted) {

                                    if (deleted) {
                                        // The entry stays in the map, with its completion cleared
                                        // and its status set to READY.
                                        AudioCacheService.this.cache.setComplete(fromPath, false);
                                        AudioCacheService.this.cache.setStatus(fromPath, CacheItem.Status.READY);

                                        final Intent intent = new Intent();
                                        intent.setAction("com.altatix.surahalbaqarahmp3.AudioCache.broadcast.DELETED");
                                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                                        intent.putExtra(
                                                "com.altatix.surahalbaqarahmp3.extra.FROM_URI",
                                                fromPath);
                                        intent.putExtra("com.altatix.surahalbaqarahmp3.extra.TO_PATH", toPath);
                                        AudioCacheService.this.sendBroadcast(intent);

                                    } else {

                                        final String errorMessage = AudioCacheService.this.getString(
                                                R.string.unable_to_delete_file, toPath);
                                        final Intent intent = new Intent();

                                        intent.setAction("com.altatix.surahalbaqarahmp3.AudioCache.broadcast.ERROR");
                                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                                        intent.putExtra(
                                                "com.altatix.surahalbaqarahmp3.extra.ERROR_MESSAGE",
                                                errorMessage);
                                        // ERROR_MESSAGE carries the text naming the path, and FILE
                                        // carries the uri.
                                        intent.putExtra("com.altatix.surahalbaqarahmp3.extra.FILE", fromPath);
                                        AudioCacheService.this.sendBroadcast(intent);

                                    }

                                }

                            }

                            )).execute(toPath);

                        } else {
                            // The file is already gone from disk, so only the entry is reset. This
                            // happens synchronously and sends no DELETED broadcast.
                            this.cache.setComplete(fromPath, false);
                            this.cache.setStatus(fromPath, CacheItem.Status.READY);
                        }

                    }

                } else {
                    result = false;
                }

            } else {
                result = false;
            }

        } else {
            result = false;
        }

        return result;

    }

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Nested Types">
    /**
     * Handles downloader messages.
     */
    @SuppressWarnings({"unused"})
    public class FileDownloaderReceiver extends BroadcastReceiver {

        // Runs on the main thread because the receivers are registered without a Handler. Its
        // cache updates are therefore serialised with onStartCommand, which also runs on the main
        // thread.
        @Override
        public void onReceive(final Context context, final Intent intent) {

            final String action = intent.getAction();

            if ("com.altatix.surahalbaqarahmp3.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromPath = intent
                        .getStringExtra("com.altatix.surahalbaqarahmp3.extra.FROM_URI");

                // Downloader replies for a missing or empty uri, or for a uri not in the cache,
                // are dropped.
                if (fromPath != null && fromPath.length() > 0
                        && AudioCacheService.this.cache.contains(fromPath)) {

                    final String toPath = intent
                            .getStringExtra("com.altatix.surahalbaqarahmp3.extra.TO_PATH");

                    AudioCacheService.this.cache.setStatus(fromPath, CacheItem.Status.DOWNLOADING);

                    final Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.altatix.surahalbaqarahmp3.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra(
                            "com.altatix.surahalbaqarahmp3.extra.FROM_URI", fromPath);
                    downloadingIntent.putExtra(
                            "com.altatix.surahalbaqarahmp3.extra.TO_PATH", toPath);
                    AudioCacheService.this.sendBroadcast(downloadingIntent);

                }

            }

            if ("com.altatix.surahalbaqarahmp3.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromPath = intent
                        .getStringExtra("com.altatix.surahalbaqarahmp3.extra.FROM_URI");

                if (fromPath != null && fromPath.length() > 0
                        && AudioCacheService.this.cache.contains(fromPath)) {

                    final String toPath = intent
                            .getStringExtra("com.altatix.surahalbaqarahmp3.extra.TO_PATH");

                    // Complete is set before the status, so a listener reacting to DOWNLOADED
                    // already sees the item complete.
                    AudioCacheService.this.cache.setComplete(fromPath, true);
                    AudioCacheService.this.cache.setStatus(fromPath, CacheItem.Status.DOWNLOADED);
                    // The autoplay flag given to download() comes back in the downloader's reply
                    // and is forwarded unchanged.
                    final boolean autoPlay = intent.getBooleanExtra(
                            "com.altatix.surahalbaqarahmp3.extra.AUTOPLAY", false);

                    final Intent downloadedIntent = new Intent();
                    downloadedIntent.setAction("com.altatix.surahalbaqarahmp3.AudioCache.broadcast.DOWNLOADED");
                    downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadedIntent.putExtra(
                            "com.altatix.surahalbaqarahmp3.extra.FROM_URI", fromPath);
                    downloadedIntent.putExtra(
                            "com.altatix.surahalbaqarahmp3.extra.TO_PATH", toPath);
                    downloadedIntent.putExtra("com.altatix.surahalbaqarahmp3.extra.AUTOPLAY",
                            autoPlay);
                    AudioCacheService.this.sendBroadcast(downloadedIntent);

                }

            } else if ("com.altatix.surahalbaqarahmp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromPath = intent
                        .getStringExtra("com.altatix.surahalbaqarahmp3.extra.FROM_URI");

                if (fromPath != null && fromPath.length() > 0
                        && AudioCacheService.this.cache.contains(fromPath)) {

                    AudioCacheService.this.cache.setStatus(fromPath, CacheItem.Status.CANCELLED);
                }

            } else if ("com.altatix.surahalbaqarahmp3.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromPath = intent
                        .getStringExtra("com.altatix.surahalbaqarahmp3.extra.FROM_URI");

                if (fromPath != null && fromPath.length() > 0
                        && AudioCacheService.this.cache.contains(fromPath)) {

                    AudioCacheService.this.cache.setStatus(fromPath, CacheItem.Status.ERROR);

                    final String message = intent
                            .getStringExtra("com.altatix.surahalbaqarahmp3.extra.ERROR_MESSAGE");

                    // Without a message, the generic error with an empty FILE extra is sent
                    // instead.
                    if (message != null && message.length() > 0) {

                        final Intent errorIntent = new Intent();
                        errorIntent.setAction("com.altatix.surahalbaqarahmp3.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.altatix.surahalbaqarahmp3.extra.ERROR_MESSAGE",
                                message);
                        errorIntent.putExtra("com.altatix.surahalbaqarahmp3.extra.FILE", fromPath);
                        AudioCacheService.this.sendBroadcast(errorIntent);

                    } else {
                        AudioCacheService.this.broadcastError();
                    }

                }

            }

        }

    }

    /**
     * Handles saver messages.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {

            final String action = intent.getAction();

            if ("com.altatix.surahalbaqarahmp3.AudioCacheSaver.broadcast.SAVED".equals(action)) // the
            // SAVED
            // message
            // was
            // received
            {
                final String fileName = intent
                        .getStringExtra("com.altatix.surahalbaqarahmp3.extra.FILENAME");

                // Replies naming any file other than the save in flight are ignored and leave
                // saving set.
                if (fileName != null
                        && fileName.equals(AudioCacheService.this.savingFileName)) {

                    final Intent savedIntent = new Intent();
                    savedIntent.setAction("com.altatix.surahalbaqarahmp3.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.altatix.surahalbaqarahmp3.extra.FILENAME", fileName);
                    AudioCacheService.this.sendBroadcast(savedIntent);

                    AudioCacheService.this.saving = false;
                    AudioCacheService.this.savingFileName = "";

                    // load the pending cache file, if any
                    if (AudioCacheService.this.pendingLoadFileName != null
                            && AudioCacheService.this.pendingLoadFileName.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.pendingLoadFileName);
                        // Cleared even when loadCache returned early, for example because that
                        // name was already loading.
                        AudioCacheService.this.pendingLoadFileName = "";
                    }

                }

            } else if ("com.altatix.surahalbaqarahmp3.AudioCacheSaver.broadcast.CANCELLED".equals(action)) // the
            // CANCELLED
            // message
            // was
            // received
            {
                final String fileName = intent
                        .getStringExtra("com.altatix.surahalbaqarahmp3.extra.FILENAME");

                if (fileName != null
                        && fileName.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.saving = false;
                    AudioCacheService.this.savingFileName = "";

                    // load the pending cache file, if any
                    if (AudioCacheService.this.pendingLoadFileName != null
                            && AudioCacheService.this.pendingLoadFileName.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.pendingLoadFileName);
                        AudioCacheService.this.pendingLoadFileName = "";
                    }

                }

            } else if ("com.altatix.surahalbaqarahmp3.AudioCacheSaver.broadcast.ERROR".equals(action)) // the
            // ERROR
            // message
            // was
            // received
            {
                final String fileName = intent
                        .getStringExtra("com.altatix.surahalbaqarahmp3.extra.FILENAME");

                if (fileName != null
                        && fileName.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.saving = false;
                    AudioCacheService.this.savingFileName = "";

                    // load the pending cache file, if any
                    if (AudioCacheService.this.pendingLoadFileName != null
                            && AudioCacheService.this.pendingLoadFileName.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.pendingLoadFileName);
                        AudioCacheService.this.pendingLoadFileName = "";
                    }

                }

            }

        }

    }

    /**
     * Handles loader messages.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {

            final String action = intent.getAction();

            if ("com.altatix.surahalbaqarahmp3.AudioCacheLoader.broadcast.LOADED".equals(action)) // the
            // LOADED
            // message
            // was
            // received
            {
                final String fileName = intent
                        .getStringExtra("com.altatix.surahalbaqarahmp3.extra.FILENAME");

                // Only the load in flight is acknowledged; replies naming any other file are
                // ignored.
                if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {

                    // Recorded so that onDestroy saves the cache back to the file it was loaded
                    // from.
                    AudioCacheService.this.loadedFileName = fileName;

                    // The whole map is replaced, so entries changed since the load started are
                    // dropped in favour of the file's contents.
                    AudioCacheService.this.cache = (AudioCacheMap) intent
                            .getParcelableExtra("com.altatix.surahalbaqarahmp3.extra.AUDIO_CACHE");

                    if (fileName.equals(AudioCacheService.this.pendingLoadFileName)) {
                        AudioCacheService.this.pendingLoadFileName = "";
                    }

                    // The map read from the intent is a different object from the one it replaced,
                    // so the relay set up in onCreate has to be attached to it again. Without it,
                    // status changes would no longer be broadcast or passed to the bound listener.
                    AudioCacheService.this.cache.setListener(new CacheListener() {

                        @Override
                        public final void onStatusChanged(final String uri,
                                                          final CacheItem.Status status) {
                            AudioCacheService.this.broadcastStatus(uri, status);

                            if (AudioCacheService.this.listener != null) {
                                AudioCacheService.this.listener.onStatusChanged(uri, status);
                            }

                        }

                    });

                    final Intent loadedIntent = new Intent();
                    loadedIntent.setAction("com.altatix.surahalbaqarahmp3.AudioCache.broadcast.LOADED");
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadedIntent.putExtra("com.altatix.surahalbaqarahmp3.extra.FILENAME",
                            fileName);
                    AudioCacheService.this.sendBroadcast(loadedIntent);

                    AudioCacheService.this.loading = false;
                    AudioCacheService.this.loadingFileName = "";

                }

            } else if ("com.altatix.surahalbaqarahmp3.AudioCacheLoader.broadcast.CANCELLED".equals(action)) // the
            // CANCELLED
            // message
            // was
            // received
            {
                final String fileName = intent
                        .getStringExtra("com.altatix.surahalbaqarahmp3.extra.FILENAME");

                if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    // A cancelled load keeps the current map unchanged.
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.loading = false;
                    AudioCacheService.this.loadingFileName = "";

                }

            } else if ("com.altatix.surahalbaqarahmp3.AudioCacheLoader.broadcast.ERROR".equals(action)) // the
            // ERROR
            // message
            // was
            // received
            {
                final String fileName = intent
                        .getStringExtra("com.altatix.surahalbaqarahmp3.extra.FILENAME");

                if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    // A failed load keeps the current map unchanged.
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loading = false;
                    AudioCacheService.this.loadingFileName = "";
                }

            }

        }

    }

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Class Methods">
    /**
     * Broadcasts that saving or loading of a cache file was cancelled.
     *
     * @param fileName the cache file's name.
     */
    final void broadcastCancelled(final String fileName) {

        // Cancelled saves and cancelled loads share this action. Receivers cannot tell them apart
        // by the action alone.
        final Intent intent = new Intent();
        intent.setAction("com.altatix.surahalbaqarahmp3.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.altatix.surahalbaqarahmp3.extra.FILENAME", fileName);
        this.sendBroadcast(intent);

    }
    // </editor-fold>

}
