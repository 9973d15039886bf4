package com.altatix.surahalbaqarahmp3;

import java.util.Locale;

/**
 * The status of a SHOUTcast stream, as its status page 7.html gives it.
 */
final class ShoutcastInfo {

    /** The info of a stream whose status page could not be read. */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    /** The number of listeners now. */
    final int currentListeners;

    /** 1 when the stream is online, 0 when it is offline. */
    final int streamStatus;

    /** The highest number of listeners so far. */
    final int peakListeners;

    /** The number of listeners the server allows. */
    final int maxListeners;

    /** The number of distinct listeners now. */
    final int uniqueListeners;

    /** The bit rate in kbit/s. */
    final int bitrate;

    /** The title of the song playing now. */
    private final String songTitle;

    private ShoutcastInfo(final int currentListeners, final int streamStatus,
                          final int peakListeners, final int maxListeners,
                          final int uniqueListeners, final int bitrate,
                          final String songTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * @return The one instance that stands for a status page that could not
     *         be read. Callers compare against it by identity.
     */
    static ShoutcastInfo empty() {
        return EMPTY;
    }

    /**
     * @return The song title, never null.
     */
    String getSongTitle() {
        return songTitle;
    }

    /**
     * Parses a status page. Its body holds, comma separated: current
     * listeners, stream status, peak listeners, max listeners, unique
     * listeners, bit rate and song title; the title may itself hold commas.
     *
     * @param html The status page.
     *
     * @return The info, or empty() when the page is not a status page.
     */
    static ShoutcastInfo parse(final String html) {
        if (html == null) {
            return EMPTY;
        }
        final String lower = html.toLowerCase(Locale.US);
        final int open = lower.indexOf("<body>");
        final int close = lower.indexOf("</body>", open);
        if (open < 0 || close < 0) {
            return EMPTY;
        }
        final String[] fields = html.substring(open + "<body>".length(), close).split(",", 7);
        if (fields.length < 7) {
            return EMPTY;
        }
        try {
            return new ShoutcastInfo(
                    Integer.parseInt(fields[0].trim()),
                    Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()),
                    Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()),
                    Integer.parseInt(fields[5].trim()),
                    fields[6].trim());
        } catch (NumberFormatException e) {
            return EMPTY;
        }
    }
}
