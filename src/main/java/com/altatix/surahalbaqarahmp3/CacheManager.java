package com.altatix.surahalbaqarahmp3;

/**
 * Keeps the cache entries of audio files, keyed by the file's uri.
 */
public interface CacheManager {

    /**
     * @param uri the file's uri.
     * @return the cache item of the file, or an empty item when the cache does not contain it.
     */
    CacheItem getItem(String uri);

    /**
     * @return the directory the files are downloaded to.
     */
    String getCacheDirectory();

    /**
     * @param listener the listener told of each status change, or null for none.
     */
    void setListener(CacheListener listener);

    void setProgress(String fromPath, int progress);

    void setProgressAndState(String fromPath, int progress, CacheItem.Status status);

    void setStatus(String fromPath, CacheItem.Status status);

    void setPath(String fromPath, String path);

    void setComplete(String fromPath, boolean complete);

    boolean contains(String fromPath);

    /**
     * @param fromPath the file's uri.
     * @return true if the file's download completed.
     */
    boolean isCached(String fromPath);

    CacheItem.Status getStatus(String fromPath);

    /**
     * @param fromPath the file's uri.
     * @return the file's local path, or an empty string when it has none.
     */
    String getPath(String fromPath);

    /**
     * @param fromPath the file's uri.
     * @return the name part of the file's local path, or an empty string when it has none.
     */
    String getFileName(String fromPath);

    /**
     * @param fromPath the file's uri.
     * @return a new local path for the file in the cache directory.
     */
    String createPath(String fromPath);

    /**
     * Told of each change of an entry's status.
     */
    interface CacheListener {

        void onStatusChanged(String uri, CacheItem.Status status);
    }

}
