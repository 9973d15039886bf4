package com.altatix.surahalbaqarahmp3;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The cache entry of one audio file: where it is saved, whether the download completed, and the
 * state the file is in.
 */
public class CacheItem implements Parcelable {

    /**
     * The states of a cached file. They are broadcast by name, so the names are part of the
     * STATUS_CHANGE broadcast.
     */
    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED,
        STOPPED
    }

    /**
     * True once the file has been downloaded in full.
     */
    public boolean complete;
    public Status status = Status.NONE;
    /**
     * The local path of the file, or null before one is assigned.
     */
    public String path;
    public int progress;
    /**
     * The saved playback position in milliseconds.
     */
    public int position;

    public static final Creator<CacheItem> CREATOR = new Creator<CacheItem>() {

        @Override
        public CacheItem createFromParcel(final Parcel in) {
            final CacheItem item = new CacheItem();
            item.complete = in.readInt() != 0;
            item.status = Status.valueOf(in.readString());
            item.path = in.readString();
            item.progress = in.readInt();
            item.position = in.readInt();
            return item;
        }

        @Override
        public CacheItem[] newArray(final int size) {
            return new CacheItem[size];
        }
    };

    /**
     * @return a new item that is not complete, has no path and has the status NONE.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        out.writeInt(this.complete ? 1 : 0);
        out.writeString(this.status.name());
        out.writeString(this.path);
        out.writeInt(this.progress);
        out.writeInt(this.position);
    }

}
