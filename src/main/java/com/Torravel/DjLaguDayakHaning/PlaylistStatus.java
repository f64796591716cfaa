/*
 * Lists the states a playlist manager reports while loading, expanding and saving, with the
 * running, done, error and cancelled outcome of each.
 */
package com.Torravel.DjLaguDayakHaning;

/**
 * What a playlist manager last did. Its name is kept in the manager's preferences and sent with
 * its broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
