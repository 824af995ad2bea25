package com.galribex.azanaudiomp3;

/**
 * The tags of a bundled audio file. A tag the file lacks is null.
 */
final class TrackInfo {

    final String artist;
    final String album;
    final String year;

    TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
