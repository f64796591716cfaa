/*
 * Holds the cache status of one uri as plain fields, with no behaviour; the owning service reads
 * and writes them directly.
 */
package com.Torravel.DjLaguDayakHaning;

/**
 * AudioCacheService's entry for one track uri.
 */
final class CacheItem {

    enum CacheState { NONE, QUEUED, DOWNLOADED, PLAYING, STREAMING, PAUSED, STOPPED }

    CacheState state = CacheState.NONE;
    /** The downloaded file is there and kept. */
    boolean downloaded;
    /** Name of the cached file, for AudioCacheService.getCachePath. */
    String fileName;
    /** Where playing stopped, in ms. */
    int position;
}
