/*
 * Holds a track's five tags as immutable strings; any of them may be null, so readers must check
 * each before showing it.
 */
package com.Torravel.DjLaguDayakHaning;

/**
 * Tags of a track, as MediaMetadataRetriever reads them; a tag the file lacks is null.
 */
final class TrackInfo {
    final String title;
    final String artist;
    final String album;
    final String year;
    final String genre;

    TrackInfo(String title, String artist, String album, String year, String genre) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.genre = genre;
    }
}
