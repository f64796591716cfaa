package com.Torravel.DjLaguDayakHaning;

/**
 * Type of a screen field that the cache connection clears; it holds nothing.
 */
final class PendingCacheRequest {
}
