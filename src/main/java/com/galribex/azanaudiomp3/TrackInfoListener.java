package com.galribex.azanaudiomp3;

/**
 * Receives what TrackInfoTask read from a bundled file: null when the file could not be read.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo ti);
}
