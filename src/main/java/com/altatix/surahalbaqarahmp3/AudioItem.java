package com.altatix.surahalbaqarahmp3;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.Locale;

/**
 * One track of a playlist: where it is, what it is called and how it is played.
 */
public class AudioItem implements Parcelable {

    /**
     * How a track is reached. The names are the values of the track type arrays.
     */
    public enum Type {
        /** A file shipped in the app's assets, relative to the playlist's folder. */
        ASSET,
        /** A remote file that can be downloaded to the cache. */
        REMOTE_FILE,
        /** A live stream, which is never cached. */
        LIVE_STREAM;

        /**
         * @return true for a live stream.
         */
        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * Collects the fields of an item before it is built.
     */
    public static class Builder {
        public String uri, title, description, artist, album, year;
        public Type type;

        /**
         * @return A new item with the builder's fields.
         */
        public AudioItem build() {
            final AudioItem item = new AudioItem();
            item.uri = uri;
            item.title = title;
            item.description = description;
            item.artist = artist;
            item.album = album;
            item.year = year;
            item.type = type;
            return item;
        }
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            final AudioItem item = new AudioItem();
            item.uri = in.readString();
            item.title = in.readString();
            item.description = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            final String type = in.readString();
            item.type = type != null ? Type.valueOf(type) : null;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    public String uri, title, description, artist, album, year;
    public Type type;

    /**
     * @return An item with empty texts, which has the same uri as no track.
     */
    public static AudioItem empty() {
        final AudioItem item = new AudioItem();
        item.uri = "";
        item.title = "";
        item.description = "";
        item.artist = "";
        item.album = "";
        item.year = "";
        item.type = Type.REMOTE_FILE;
        return item;
    }

    /**
     * Brings a uri to the one form under which two spellings of the same location compare equal:
     * surrounding blanks and the fragment are dropped, and for http and https the scheme and host
     * are lower-cased, the default port is dropped and an empty path becomes "/". For example
     * " HTTP://Example.COM:80#top" gives "http://example.com/". Anything else keeps its case.
     *
     * @param uri The uri, or null.
     *
     * @return The normalized uri, or null for null.
     */
    public static String normalizeUri(String uri) {
        if (uri == null) {
            return null;
        }
        String result = uri.trim();
        final int hash = result.indexOf('#');
        if (hash != -1) {
            result = result.substring(0, hash);
        }
        final int schemeEnd = result.indexOf("://");
        if (schemeEnd != -1) {
            final String scheme = result.substring(0, schemeEnd).toLowerCase(Locale.US);
            if ("http".equals(scheme) || "https".equals(scheme)) {
                final int hostStart = schemeEnd + 3;
                int pathStart = hostStart;
                while (pathStart < result.length() && "/?".indexOf(result.charAt(pathStart)) == -1) {
                    pathStart++;
                }
                String authority = result.substring(hostStart, pathStart).toLowerCase(Locale.US);
                final String defaultPort = "http".equals(scheme) ? ":80" : ":443";
                if (authority.endsWith(defaultPort)) {
                    authority = authority.substring(0, authority.length() - defaultPort.length());
                }
                String rest = result.substring(pathStart);
                if (!rest.startsWith("/")) {
                    rest = "/" + rest;
                }
                result = scheme + "://" + authority + rest;
            }
        }
        return result;
    }

    /**
     * Tells whether two items name the same location.
     *
     * @return true if both are null, or both have uris that are equal once normalized (or both
     *         have none).
     */
    public static boolean isSame(AudioItem a, AudioItem b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        return ObjectUtils.equal(normalizeUri(a.uri), normalizeUri(b.uri));
    }

    /**
     * @return true if the item is a file in the app's assets.
     */
    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * @return true if the item is a remote file with an http or https uri, which the cache can
     *         download.
     */
    public boolean isCacheable() {
        return type == Type.REMOTE_FILE && isHttp(uri);
    }

    /**
     * @return true if the item has an http or https uri that others can open, so not an asset.
     */
    public boolean hasShareableUri() {
        return !isAsset() && isHttp(uri);
    }

    private static boolean isHttp(String uri) {
        final String normalized = normalizeUri(uri);
        return normalized != null
                && (normalized.startsWith("http://") || normalized.startsWith("https://"));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        final AudioItem other = (AudioItem) o;
        return ObjectUtils.equal(uri, other.uri)
                && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(description, other.description)
                && ObjectUtils.equal(artist, other.artist)
                && ObjectUtils.equal(album, other.album)
                && ObjectUtils.equal(year, other.year)
                && type == other.type;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] {uri, title, description, artist, album, year, type});
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type != null ? type.name() : null);
    }
}
