package com.altatix.surahalbaqarahmp3;

/**
 * The state of the playlist manager's last operation, kept by name in its shared preferences and
 * sent in the STATUS extra of its broadcasts.
 */
public enum PlaylistStatus {
    /** Nothing has run yet. */
    UNKNOWN,
    /** A saved playlist is being read. */
    LOADING,
    /** The saved playlist was read and is not older than the max age. */
    FRESH,
    /** The saved playlist is older than the max age, or dated in the future. */
    STALE,
    /** There is no saved playlist. */
    NOT_FOUND,
    /** The saved playlist could not be read. */
    ERROR_LOADING,
    /** Loading was cancelled. */
    CANCELLED_LOADING,
    /** The playlist is being built from the track arrays. */
    EXPANDING,
    /** The playlist was built from the track arrays. */
    EXPANDED,
    /** The playlist could not be built from the track arrays. */
    ERROR_EXPANDING,
    /** Expanding was cancelled. */
    CANCELLED_EXPANDING,
    /** The playlist is being written. */
    SAVING,
    /** The playlist was written. */
    SAVED,
    /** The playlist could not be written. */
    ERROR_SAVING
}
