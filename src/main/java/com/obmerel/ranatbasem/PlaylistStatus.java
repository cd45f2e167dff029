package com.obmerel.ranatbasem;

/**
 * Status of the latest load, expand or save request of the playlist manager. The manager stores
 * its name in preferences and sends it in its broadcasts.
 */
public enum PlaylistStatus {
    /** No request has been made yet */
    UNKNOWN,
    /** A playlist file is being read */
    LOADING,
    /** The file was read and is younger than the maximum age */
    FRESH,
    /** The file was read but is older than the maximum age */
    STALE,
    /** There is no playlist file */
    NOT_FOUND,
    /** The file could not be read, or no filename was given */
    ERROR_LOADING,
    /** The load was cancelled */
    CANCELLED_LOADING,
    /** A playlist is being built from resources */
    EXPANDING,
    /** The playlist was built from resources */
    EXPANDED,
    /** No playlist could be built, e.g. there was no current playlist */
    ERROR_EXPANDING,
    /** The expansion was cancelled */
    CANCELLED_EXPANDING,
    /** A playlist is being written to a file */
    SAVING,
    /** The playlist was written */
    SAVED,
    /** The playlist could not be written, or there was no playlist or filename */
    ERROR_SAVING
}
