package com.altatix.surahalbaqarahmp3;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache manager behind AudioCacheService: a map from a file's uri to its cache item.
 * The map travels inside intents to AudioCacheSaver and back from AudioCacheLoader, so it is
 * Parcelable; the listener does not travel with it.
 */
public class AudioCacheMap implements CacheManager, Parcelable {

    /**
     * Stands for "no map". AudioCacheService replaces it with a fresh map in onCreate.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();
    private CacheListener listener;

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {

        @Override
        public AudioCacheMap createFromParcel(final Parcel in) {
            final AudioCacheMap map = new AudioCacheMap();
            final int size = in.readInt();
            for (int i = 0; i < size; i++) {
                final String uri = in.readString();
                map.items.put(uri, CacheItem.CREATOR.createFromParcel(in));
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(final int size) {
            return new AudioCacheMap[size];
        }
    };

    @Override
    public synchronized CacheItem getItem(final String uri) {
        final CacheItem item = this.items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * @return the "audio_cache" folder in the app's external files directory, or in its files
     * directory when there is no external storage.
     */
    @Override
    public String getCacheDirectory() {
        final Context context = AndromoApplication.getAppContext();
        File base = context.getExternalFilesDir(null);
        if (base == null) {
            base = context.getFilesDir();
        }
        return new File(base, "audio_cache").getPath();
    }

    @Override
    public synchronized void setListener(final CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void setProgress(final String fromPath, final int progress) {
        final CacheItem item = this.obtain(fromPath);
        if (item != null) {
            item.progress = progress;
        }
    }

    @Override
    public synchronized void setProgressAndState(final String fromPath, final int progress,
                                                 final CacheItem.Status status) {
        this.setProgress(fromPath, progress);
        this.setStatus(fromPath, status);
    }

    /**
     * Sets the status, adding the entry when the cache does not contain it yet. The listener
     * is told only when the status changes.
     */
    @Override
    public synchronized void setStatus(final String fromPath, final CacheItem.Status status) {
        final CacheItem item = this.obtain(fromPath);
        if (item != null && status != null && item.status != status) {
            item.status = status;
            if (this.listener != null) {
                this.listener.onStatusChanged(fromPath, status);
            }
        }
    }

    @Override
    public synchronized void setPath(final String fromPath, final String path) {
        final CacheItem item = this.obtain(fromPath);
        if (item != null) {
            item.path = path;
        }
    }

    @Override
    public synchronized void setComplete(final String fromPath, final boolean complete) {
        final CacheItem item = this.obtain(fromPath);
        if (item != null) {
            item.complete = complete;
        }
    }

    @Override
    public synchronized boolean contains(final String fromPath) {
        return fromPath != null && this.items.containsKey(fromPath);
    }

    /**
     * Reads only the entry: whether the file is still on disk is left to the callers.
     */
    @Override
    public synchronized boolean isCached(final String fromPath) {
        return this.getItem(fromPath).complete;
    }

    @Override
    public synchronized CacheItem.Status getStatus(final String fromPath) {
        return this.getItem(fromPath).status;
    }

    @Override
    public synchronized String getPath(final String fromPath) {
        final String path = this.getItem(fromPath).path;
        return path != null ? path : "";
    }

    @Override
    public synchronized String getFileName(final String fromPath) {
        final String path = this.getPath(fromPath);
        return path.length() > 0 ? new File(path).getName() : "";
    }

    /**
     * Keeps the path the entry already has. Otherwise the name is the uri's last path segment,
     * with a number added before the extension while another entry or an existing file has it.
     */
    @Override
    public synchronized String createPath(final String fromPath) {
        final String own = this.getPath(fromPath);
        if (own.length() > 0) {
            return own;
        }
        String name = fromPath != null ? Uri.parse(fromPath).getLastPathSegment() : null;
        if (name == null || name.length() == 0) {
            name = "audio";
        }
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        final int dot = name.lastIndexOf('.');
        final String base = dot > 0 ? name.substring(0, dot) : name;
        final String extension = dot > 0 ? name.substring(dot) : "";
        final String directory = this.getCacheDirectory();
        String path = new File(directory, name).getPath();
        for (int i = 1; this.isTaken(path); i++) {
            path = new File(directory, base + "-" + i + extension).getPath();
        }
        return path;
    }

    private boolean isTaken(final String path) {
        for (final CacheItem item : this.items.values()) {
            if (path.equals(item.path)) {
                return true;
            }
        }
        return new File(path).exists();
    }

    /**
     * @return the entry of the uri, added when missing, or null for a missing or empty uri.
     */
    private CacheItem obtain(final String fromPath) {
        if (fromPath == null || fromPath.length() == 0) {
            return null;
        }
        CacheItem item = this.items.get(fromPath);
        if (item == null) {
            item = CacheItem.empty();
            this.items.put(fromPath, item);
        }
        return item;
    }

    /**
     * Writes the entries to a cache file.
     */
    synchronized void save(final DataOutputStream out) throws IOException {
        out.writeInt(this.items.size());
        for (final Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
            final CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeBoolean(item.complete);
            out.writeUTF(item.status.name());
            out.writeUTF(item.path != null ? item.path : "");
            out.writeInt(item.progress);
            out.writeInt(item.position);
        }
    }

    /**
     * Reads a map written by save. A download that was under way when the map was saved has no
     * downloader any more, so it is read back as QUEUED, which CacheSyncTask starts again.
     *
     * @throws IllegalArgumentException if the file names an unknown status.
     */
    static AudioCacheMap load(final DataInputStream in) throws IOException {
        final AudioCacheMap map = new AudioCacheMap();
        final int size = in.readInt();
        for (int i = 0; i < size; i++) {
            final String uri = in.readUTF();
            final CacheItem item = CacheItem.empty();
            item.complete = in.readBoolean();
            item.status = CacheItem.Status.valueOf(in.readUTF());
            if (item.status == CacheItem.Status.DOWNLOADING) {
                item.status = CacheItem.Status.QUEUED;
            }
            item.path = in.readUTF();
            item.progress = in.readInt();
            item.position = in.readInt();
            map.items.put(uri, item);
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(final Parcel out, final int flags) {
        out.writeInt(this.items.size());
        for (final Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
            out.writeString(entry.getKey());
            entry.getValue().writeToParcel(out, flags);
        }
    }

}
